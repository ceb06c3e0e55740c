// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    protected String usageMessage;

    protected Command(String name, String description, String usageMessage) {
        this.name = name;
        this.usageMessage = usageMessage == null ? "/" + name : usageMessage;
    }

    public String getName() { return name; }
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
