/*
 * Sends every online player a clickable chat message that offers to paste or copy a build ID. The
 * ID is the first argument when one is given. Otherwise a Firebase lookup by the sender's UUID and
 * a callback are handed to Async.request, and the callback either broadcasts the result or reports
 * that the sender is not connected. Non-player senders and players without the "upload" permission
 * cause no broadcast.
 */
package de.peldenix.buildpaste.commands;

import de.peldenix.buildpaste.firebase.Firebase;
import de.peldenix.buildpaste.util.Async;
import de.peldenix.buildpaste.util.Functions;

import java.util.Collection;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ShareBuildCommand implements CommandExecutor {

	//shares a build with all online players
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (sender instanceof Player) {
			Player player = (Player) sender;
			String uuid = player.getUniqueId().toString();
			String playerName = player.getName();
			// This check runs before both branches, so sharing an explicit ID needs the same
			// permission as sharing the selected build.
			if (!Functions.checkPermissions(player, "upload")) return false;
			if (args.length >= 1) {
				// Extra arguments are ignored, and the ID is broadcast as typed without checking
				// it against Firebase.
				broadcast(playerName, args[0]);
			} else {
				Async.request(
					() -> Firebase.getSelectedBuildingID(uuid),
					buildID -> {
						// "" is no selected build, "error" not connected: nothing to share
						if (buildID == null || buildID.isEmpty() || buildID.equals("error"))
							Functions.sendNotConnectedMessage(player);
						else
							broadcast(playerName, buildID);
					}
				);
			}
		}
		return false;
	}

	private static void broadcast(String playerName, String buildID) {
		// For a player named Alex and ID abc, chat shows "Alex shared a build!" and then "[Paste]
		// [Copy]". Clicking Paste runs "/paste abc" and clicking Copy runs "/setbuild abc".
		TextComponent message = new TextComponent(playerName + " shared a build!\n");
		TextComponent pasteBuild = new TextComponent("Paste");
		pasteBuild.setColor(ChatColor.GREEN);
		pasteBuild.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/paste " + buildID));
		pasteBuild.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text("Paste the build")));
		TextComponent copyBuild = new TextComponent("Copy");
		copyBuild.setColor(ChatColor.AQUA);
		copyBuild.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/setbuild " + buildID));
		copyBuild.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text("Copy your build")));

		message.addExtra("[");
		message.addExtra(pasteBuild);
		message.addExtra("] [");
		message.addExtra(copyBuild);
		message.addExtra("]");

		// The sender is also online, so they receive the same message too.
		Collection<? extends Player> players = Bukkit.getServer().getOnlinePlayers();
		for (Player onlinePlayer : players) {
			onlinePlayer.spigot().sendMessage(message);
		}
	}
}
