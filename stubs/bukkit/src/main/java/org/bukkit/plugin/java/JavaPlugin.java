// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.plugin.java;

import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.bukkit.StandInServer;

public abstract class JavaPlugin implements Plugin {
    private final PluginDescriptionFile description;
    private final Logger logger;
    private boolean enabled;

    /**
     * Where Bukkit takes the description from the plugin's PluginClassLoader, this takes whatever
     * StandInServer is currently loading and throws if there is none.
     */
    protected JavaPlugin() {
        description = StandInServer.loadingDescription();
        if (description == null) throw new IllegalStateException("JavaPlugin requires to be created by the server");
        logger = StandInServer.pluginLogger(description.getName());
    }

    @Override
    public String getName() { return description.getName(); }
    @Override
    public Logger getLogger() { return logger; }
    @Override
    public PluginDescriptionFile getDescription() { return description; }
    @Override
    public boolean isEnabled() { return enabled; }
    public Server getServer() { return Bukkit.getServer(); }
    @Override
    public void onEnable() {
    }
    @Override
    public void onDisable() {
    }
    public PluginCommand getCommand(String name) { return ((StandInServer) Bukkit.getServer()).getPluginCommand(this, name); }

    /** Stand-in only: called by the server. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }
}
