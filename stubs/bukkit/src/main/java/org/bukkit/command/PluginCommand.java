// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    /**
     * The executor starts null and the usage defaults to "/name"; Bukkit starts with the plugin as
     * executor and an empty usage.
     */
    public PluginCommand(String name, String description, String usage, Plugin owner) {
        super(name, description, usage);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public CommandExecutor getExecutor() { return executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public TabCompleter getTabCompleter() { return completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit throws CommandException here and checks the command's permission first.
        if (!owner.isEnabled()) throw new IllegalStateException("Cannot execute command '" + label + "' while the plugin is disabled");
        boolean ok = executor != null && executor.onCommand(sender, this, label, args);
        if (!ok && !usageMessage.isEmpty()) {
            for (String line : usageMessage.replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        List<String> out = completer == null ? null : completer.onTabComplete(sender, this, label, args);
        if (out == null) {
            out = new ArrayList<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(args[args.length - 1].toLowerCase())) out.add(p.getName());
            }
        }
        return out;
    }
}
