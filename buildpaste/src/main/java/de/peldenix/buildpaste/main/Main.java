/*
 * Plugin entry point that wires BuildPaste into the server on enable and shuts its placer manager
 * down on disable. onEnable first checks Compat.hasStructureApi, and if that fails it disables the
 * plugin and returns before anything is registered. Otherwise it binds an executor to each command
 * name and gives every command declared in the plugin description one shared tab completer. It
 * then registers four listeners, initialises the helper and item classes so their keys exist, and
 * starts BuildPlacerManager last. onDisable stops that manager.
 */
package de.peldenix.buildpaste.main;

import de.peldenix.buildpaste.commands.BindBuildCommand;
import de.peldenix.buildpaste.commands.BuildPlacerCommand;
import de.peldenix.buildpaste.commands.BuildpasteCommand;
import de.peldenix.buildpaste.commands.ConnectAccountsCommand;
import de.peldenix.buildpaste.commands.ConstructCommand;
import de.peldenix.buildpaste.commands.GetPositionSelectorCommand;
import de.peldenix.buildpaste.commands.PasteCommand;
import de.peldenix.buildpaste.commands.RemovePosCommand;
import de.peldenix.buildpaste.commands.SetBuildCommand;
import de.peldenix.buildpaste.commands.SetFirstPosCommand;
import de.peldenix.buildpaste.commands.SetSecondPosCommand;
import de.peldenix.buildpaste.commands.ShareBuildCommand;
import de.peldenix.buildpaste.commands.UndoPasteCommand;
import de.peldenix.buildpaste.commands.UploadCommand;
import de.peldenix.buildpaste.items.BuildPlacerItem;
import de.peldenix.buildpaste.items.PositionSelectorItem;
import de.peldenix.buildpaste.listeners.BuildPlacerListener;
import de.peldenix.buildpaste.listeners.ItemClickListener;
import de.peldenix.buildpaste.listeners.JoinServerListener;
import de.peldenix.buildpaste.listeners.ServerStartListener;
import de.peldenix.buildpaste.nbt.BlockDataUpgrade;
import de.peldenix.buildpaste.placer.BuildPlacerManager;
import de.peldenix.buildpaste.util.CommandAutocomplete;
import de.peldenix.buildpaste.util.Compat;
import de.peldenix.buildpaste.util.Functions;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {
    
    @Override
    public void onEnable() {

        // without the structure API the plugin disables itself
        if (!Compat.hasStructureApi()) {
            getLogger().severe("BuildPaste needs Minecraft 1.17.1 or newer. This server (" + Bukkit.getBukkitVersion()
                    + ") has no structure API, so the plugin stays disabled.");
            // The return right after disabling keeps commands, listeners and item keys from being
            // set up on a server that lacks the API.
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }

        // Register commands
        this.getCommand("paste").setExecutor(new PasteCommand());
        // getCommand returns null for a name not declared in plugin.yml, so each name here must
        // also be declared there or setExecutor throws a NullPointerException.
        this.getCommand("connectaccounts").setExecutor(new ConnectAccountsCommand());
        this.getCommand("pos1").setExecutor(new SetFirstPosCommand());
        this.getCommand("pos2").setExecutor(new SetSecondPosCommand());
        this.getCommand("undopaste").setExecutor(new UndoPasteCommand());
        this.getCommand("selector").setExecutor(new GetPositionSelectorCommand());
        this.getCommand("removepos").setExecutor(new RemovePosCommand());
        this.getCommand("upload").setExecutor(new UploadCommand());
        this.getCommand("setbuild").setExecutor(new SetBuildCommand());
        this.getCommand("sharebuild").setExecutor(new ShareBuildCommand());
        this.getCommand("buildpaste").setExecutor(new BuildpasteCommand());
        this.getCommand("construct").setExecutor(new ConstructCommand());
        this.getCommand("buildplacer").setExecutor(new BuildPlacerCommand());
        this.getCommand("bindbuild").setExecutor(new BindBuildCommand());

        // attach the shared tab completer to every command registered from plugin.yml
        CommandAutocomplete autocomplete = new CommandAutocomplete();
        // Names come from the plugin description rather than the list above, so any declared
        // command gets the completer even without an executor here.
        for (String command : this.getDescription().getCommands().keySet()) {
            this.getCommand(command).setTabCompleter(autocomplete);
        }

        // Register listeners
        PluginManager pm = Bukkit.getPluginManager();
        pm.registerEvents(new JoinServerListener(), this);
        pm.registerEvents(new ItemClickListener(), this);
        pm.registerEvents(new ServerStartListener(), this);
        pm.registerEvents(new BuildPlacerListener(), this);

        Functions.init(this);
        // Both item classes keep a null NamespacedKey until init, so neither can tag new items
        // before these calls.
        BuildPlacerItem.init(this);
        PositionSelectorItem.init(this);
        BlockDataUpgrade.init();
        BuildPlacerManager.start(this);

    }

    @Override
    public void onDisable() {
        // Counterpart of the BuildPlacerManager.start call made at the end of onEnable.
        BuildPlacerManager.stop();
    }
}
