/*
 * Captures the cuboid between a player's two selected positions block by block, uploads it through
 * Firebase and then offers links to publish, copy or share the result. onCommand checks the
 * selection and walks the blocks in an order set by where the player looks. For each block it
 * builds three parallel records: an id or quoted name, a quoted state string or null, and
 * block-entity NBT keyed by the block's index. The upload runs inside Async.request, and its
 * answer goes to finishUpload, which stores the new build ID and clears the selection.
 */
package de.peldenix.buildpaste.commands;

import com.google.gson.JsonObject;

import de.peldenix.buildpaste.firebase.Firebase;
import de.peldenix.buildpaste.nbt.BlockEntityIndex;
import de.peldenix.buildpaste.nbt.BlockEntityNbt;
import de.peldenix.buildpaste.util.Async;
import de.peldenix.buildpaste.util.Debug;
import de.peldenix.buildpaste.util.Functions;
import de.peldenix.buildpaste.util.Variables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class UploadCommand implements CommandExecutor {

	// copies and uploads the selected building
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		if (sender instanceof Player) {
			String buildname = "";
			if (args.length >= 1) {
				// Words are joined with "%20", the separator Firebase.encodeName splits on, so
				// "/upload my house" sends "my%20house".
				buildname = String.join("%20", args);
			}

			Player player = (Player) sender;
			String uuid = player.getUniqueId().toString();
			if (!Functions.checkPermissions(player, "upload")) return false;

			Location pos1Location = Variables.GetPos1(uuid);
			Location pos2Location = Variables.GetPos2(uuid);
			if ((pos1Location == null) && (pos2Location == null)) {
				player.sendMessage("Select two positions before uploading. You can do this by either typing /pos1 or /pos2 or by using the position selector item which you can obtain by typing /selector");
				return false;
			}

			if (pos1Location == null) {
				player.sendMessage("Pos1 isn't selected");
				return false;
			}

			if (pos2Location == null) {
				player.sendMessage("Pos2 isn't selected");
				return false;
			}

			// Both positions are cleared, so the stale selection cannot be used again.
			if (!pos1Location.isWorldLoaded() || !pos2Location.isWorldLoaded()) {
				Variables.SetPos1(uuid, null);
				Variables.SetPos2(uuid, null);
				player.sendMessage("The world of your selection is not loaded anymore. Set both positions again");
				return false;
			}

			if (pos1Location.equals(pos2Location)) {
				player.sendMessage("Both positions are on the same spot. That's illegal!");
				return false;
			}

			World world = pos1Location.getWorld();
			if (!world.equals(pos2Location.getWorld())) {
				player.sendMessage("Both positions have to be in the same world");
				return false;
			}

			int xSmall = Math.min(pos1Location.getBlockX(), pos2Location.getBlockX());
			int ySmall = Math.min(pos1Location.getBlockY(), pos2Location.getBlockY());
			int zSmall = Math.min(pos1Location.getBlockZ(), pos2Location.getBlockZ());

			int xLarge = Math.max(pos1Location.getBlockX(), pos2Location.getBlockX());
			int yLarge = Math.max(pos1Location.getBlockY(), pos2Location.getBlockY());
			int zLarge = Math.max(pos1Location.getBlockZ(), pos2Location.getBlockZ());

			// Sizes are inclusive: corners at x 10 and x 7 give xSmall 7, xLarge 10 and a width of
			// 4.
			List<Integer> size = new ArrayList<>();
			size.add(xLarge + 1 - xSmall);
			size.add(yLarge + 1 - ySmall);
			size.add(zLarge + 1 - zSmall);

			List<Object> blocks = new ArrayList<>();
			List<String> blockData = new ArrayList<>();
			JsonObject nbtData = new JsonObject();
			String lookDirection = Functions.getLookDirection(player.getLocation().getYaw());
			// Facing east or south walks x upward, and facing south or west walks z upward. Facing
			// north walks both downward from the large corner. The look direction is sent along
			// with the blocks.
			boolean xAscending = lookDirection.equals("east") || lookDirection.equals("south");
			boolean zAscending = lookDirection.equals("south") || lookDirection.equals("west");
			BlockEntityIndex blockEntities = new BlockEntityIndex(world);
			// index counts blocks in visiting order (x outer, y, z inner) and keys nbtData, so an
			// NBT entry points at the same position in blocks and blockData. In a 4x2x3 box, the
			// block at ix 1, second layer, iz 2 is index 1*6 + 1*3 + 2 = 11.
			int index = 0;
			for (int ix = 0; ix <= xLarge - xSmall; ix++) {
				int x = xAscending ? xSmall + ix : xLarge - ix;
				for (int y = ySmall; y <= yLarge; y++) {
					for (int iz = 0; iz <= zLarge - zSmall; iz++) {
						int z = zAscending ? zSmall + iz : zLarge - iz;

						Block block = world.getBlockAt(x, y, z);
						String blockname = block.getType().name().toLowerCase(Locale.ROOT);

						Debug.Log(blockname);

						// Known names go in as an Integer id and others as a quoted name, because
						// the lists are later written with List.toString straight into the JSON
						// body; a null state prints there as JSON null.
						Integer blockID = Functions.getBlockIdByName(blockname);
						if (blockID != null) {
							blocks.add(blockID);
						} else {
							blocks.add("\"" + blockname + "\"");
						}

						String data = Functions.getData(world, new Vector(x, y, z));
						if (data != null) {
							blockData.add("\"" + data + "\"");
						} else {
							blockData.add(null);
						}

						// NBT is captured only where the index reports a block entity, and a null
						// capture leaves no entry for that index.
						if (blockEntities.hasBlockEntity(x, y, z)) {
							String nbt = BlockEntityNbt.capture(block);
							if (nbt != null) {
								nbtData.addProperty(String.valueOf(index), nbt);
							}
						}
						index++;
					}
				}
			}

			String sanitizedName = buildname.replaceAll("/", " ");
			Debug.Log(sanitizedName);

			player.sendMessage(ChatColor.GRAY + "Uploading the build...");
			// The JSON text is built before the async call, so the background task gets a finished
			// String.
			String nbtJson = nbtData.toString();
			Async.request(
				() -> {
					// An IOException is turned into "-", the same answer Firebase gives for a
					// refused upload, so finishUpload treats both alike.
					try {
						return Firebase.sendStructureData(uuid, blocks, blockData, nbtJson, size, lookDirection, sanitizedName);
					} catch (IOException e) {
						e.printStackTrace();
						return "-";
					}
				},
				buildID -> finishUpload(player, uuid, buildID, pos1Location, pos2Location)
			);
		}
		return false;
	}

	private static void finishUpload(Player player, String uuid, String buildID, Location pos1Location, Location pos2Location) {
		// Nothing is sent or stored once the player has gone offline.
		if (!player.isOnline()) return;
		if ((buildID == null) || buildID.equals("-")) {
			player.sendMessage(ChatColor.RED + "You selected too many blocks");
			return;
		}

		Variables.SetUploadedBuildID(uuid, buildID);

		// == compares the very Location objects captured when the command ran, so a selection the
		// player set again during the upload is kept.
		if (Variables.GetPos1(uuid) == pos1Location && Variables.GetPos2(uuid) == pos2Location) {
			Variables.SetPos1(uuid, null);
			Variables.SetPos2(uuid, null);
		}

		String url = Variables.url + "/upload?build=" + buildID;
		TextComponent message = new TextComponent("Your upload was successful!\n");
		TextComponent finishUpload = new TextComponent("Publish");
		finishUpload.setColor(ChatColor.GREEN);
		finishUpload.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, url));
		finishUpload.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text("Make your build available for everyone!")));
		TextComponent copyBuild = new TextComponent("Copy");
		copyBuild.setColor(ChatColor.AQUA);
		copyBuild.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/setbuild " + buildID));
		copyBuild.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text("Copy your build")));
		TextComponent shareBuild = new TextComponent("Share");
		shareBuild.setColor(ChatColor.LIGHT_PURPLE);
		shareBuild.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/sharebuild " + buildID));
		shareBuild.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text("Share your build with the server")));

		// Builds one chat line "[Publish] [Copy] [Share]": Publish opens the upload page for the
		// build, and Copy and Share run /setbuild and /sharebuild with the build ID.
		message.addExtra("[");
		message.addExtra(finishUpload);
		message.addExtra("] [");
		message.addExtra(copyBuild);
		message.addExtra("] [");
		message.addExtra(shareBuild);
		message.addExtra("]");

		player.spigot().sendMessage(message);
	}
}
