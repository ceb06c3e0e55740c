/*
 * Gives a player one Position Selector item only after the upload permission check passes, and
 * every path, success included, returns false to Bukkit.
 */
package de.peldenix.buildpaste.commands;

import de.peldenix.buildpaste.items.PositionSelectorItem;
import de.peldenix.buildpaste.util.Functions;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Gives the sender a Position Selector, gated by the "upload" permission. Console senders receive
 * nothing.
 */
public class GetPositionSelectorCommand implements CommandExecutor {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders skip straight to the final return.
        if (sender instanceof Player) {
            Player player = (Player) sender;
            // A denied check returns before the inventory is touched.
            if (!Functions.checkPermissions(player, "upload"))
                return false;
            player.getInventory().addItem(PositionSelectorItem.PositionSelector());
        }
        return false;
    }

}
