/*
 * Undoes a player's most recent paste by handing the position, block size and directions stored
 * for it in Variables back to Functions.pasteCurrentBuilding, but only while the player is in the
 * world where that paste was made.
 */
package de.peldenix.buildpaste.commands;

import de.peldenix.buildpaste.util.Functions;
import de.peldenix.buildpaste.util.Variables;

import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UndoPasteCommand implements CommandExecutor {

	//undo the last paste
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (sender instanceof Player) {
			Player player = (Player) sender;
			String uuid = player.getUniqueId().toString();
			if (!Functions.checkPermissions(player, "paste")) return false;
			if (Variables.GetLastPos(uuid) != null) {
				UUID worldId = Variables.GetLastWorld(uuid);
				// The world is null when no world id was stored or when that world is not loaded,
				// and both cases get the same refusal as a different world.
				World world = worldId == null ? null : Bukkit.getWorld(worldId);
				if (world == null || !world.equals(player.getWorld())) {
					player.sendMessage(ChatColor.RED + "Your last build was pasted in another dimension. Go back there to undo it");
					return false;
				}
				// Falls back to the player's current build direction when no upload direction was
				// stored with the last paste.
				String uploadDirection = Variables.GetLastUploadDirection(uuid) != null
					? Variables.GetLastUploadDirection(uuid)
					: Variables.GetBuildDirection(uuid);
				String result = Functions.pasteCurrentBuilding(
					uuid,
					world,
					Variables.GetLastPos(uuid),
					Variables.GetLastBlockSize(uuid),
					uploadDirection,
					null,
					null,
					null,
					Variables.GetLastPasteDirection(uuid),
					"nopastemodifier",
					true,
					false
				);
				// Only a "scheduled" answer counts as done; the busy marker gets its own message
				// and any other answer is reported as an error.
				if (Functions.PASTE_BUSY.equals(result)) {
					player.sendMessage(ChatColor.RED + Functions.PASTE_BUSY_MESSAGE);
				} else if ("scheduled".equals(result)) {
					player.sendMessage(ChatColor.GREEN + "The last paste was undone");
				} else {
					player.sendMessage("A random error occurred. Maybe try again or report the issue");
				}
			} else {
				player.sendMessage("You can't undo what hasn't been done");
			}
		}
		return false;
	}
}
