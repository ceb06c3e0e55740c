/*
 * Gives a player who passes the paste permission check a Build Placer item; non-player senders are
 * refused with a message, and a failed check returns without a message of its own.
 */
package de.peldenix.buildpaste.commands;

import de.peldenix.buildpaste.items.BuildPlacerItem;
import de.peldenix.buildpaste.util.Functions;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BuildPlacerCommand implements CommandExecutor {
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use the Build Placer");
            return true;
        }
        if (!Functions.checkPermissions(player, "paste"))
            return true;
        // addItem places the item in the first slot that fits; any leftover when the inventory is
        // full is returned by Bukkit, not dropped.
        player.getInventory().addItem(BuildPlacerItem.GetBuildPlacer());
        player.sendMessage(ChatColor.GREEN + "You received the Build Placer. Hold it and left click to load your selected build.");
        return true;
    }
}
