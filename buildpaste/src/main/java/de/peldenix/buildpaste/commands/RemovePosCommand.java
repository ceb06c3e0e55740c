/*
 * Resets a player's stored selection corners in Variables by setting both to null, then confirms
 * in chat, and the call returns false on every path.
 */
package de.peldenix.buildpaste.commands;

import de.peldenix.buildpaste.util.Variables;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Clears both selection corners of the sender. Console senders are ignored.
 */
public class RemovePosCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player) {
            Player p = (Player) sender;
            String uuid = p.getUniqueId().toString();

            // Both corners are cleared together, so no selection with only one corner set is left
            // behind.
            Variables.SetPos1(uuid, null);
            Variables.SetPos2(uuid, null);
            p.sendMessage("All positions were removed");
        }
        return false;
    }
}
