/*
 * Records the sending player's current location as the second position through
 * Functions.SetSecondPos. Non-player senders are skipped, and the arguments are never read.
 */
package de.peldenix.buildpaste.commands;

import de.peldenix.buildpaste.util.Functions;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SetSecondPosCommand implements CommandExecutor {

	//set the second position
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (sender instanceof Player) {
			Player player = (Player) sender;
			Location pos = player.getLocation();
			Functions.SetSecondPos(player, pos);
		}
		return false;
	}
}
