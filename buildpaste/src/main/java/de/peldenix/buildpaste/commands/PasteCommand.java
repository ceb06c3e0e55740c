/*
 * Pastes the player's build at their feet, turned to their look direction, and serves as the base
 * of a constructing variant through the protected constructor. After the permission and busy
 * checks it reads up to two arguments and captures world, block position and direction at command
 * time. It then hands a callback to Firebase.loadBuild. The callback reads the build state that
 * Variables holds per player UUID, passes it to Functions.pasteCurrentBuilding and reports busy,
 * scheduled or an error.
 */
package de.peldenix.buildpaste.commands;

import de.peldenix.buildpaste.firebase.Firebase;
import de.peldenix.buildpaste.util.Functions;
import de.peldenix.buildpaste.util.Variables;

import java.util.HashMap;
import java.util.Locale;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class PasteCommand implements CommandExecutor {
  // Set for /construct: a block is then placed only while the player has its item.
  private final boolean isConstructing;

  public PasteCommand() {
    this(false);
  }

  protected PasteCommand(boolean isConstructing) {
    this.isConstructing = isConstructing;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
    if (!(sender instanceof Player)) {
      return false;
    }

    Player player = (Player) sender;
    String uuid = player.getUniqueId().toString();

    if (!Functions.checkPermissions(player, isConstructing ? "construct" : "paste"))
      return false;

    if (Functions.isPasting(uuid)) {
      player.sendMessage(ChatColor.RED + Functions.PASTE_BUSY_MESSAGE);
      return false;
    }

    String buildID = null;
    String pasteModifier = "nopastemodifier";

    // Only the first two arguments are read: one equal to Variables.suggestion becomes the
    // modifier and any other becomes the build ID, so with two plain IDs the second one wins.
    for (int i = 0; i < Math.min(2, args.length); i++) {
      if (args[i].equals(Variables.suggestion)) {
        pasteModifier = args[i];
      } else {
        buildID = args[i];
      }
    }

    String direction = Functions.getLookDirection(player.getLocation().getYaw());
    World world = player.getWorld();
    // Flooring snaps to the block the player stands in, e.g. x = -3.4 gives -4, where plain
    // truncation would give -3.
    Vector pos1 = new Vector(Math.floor(player.getLocation().getX()), Math.floor(player.getLocation().getY()), Math.floor(player.getLocation().getZ()));

    // The loading notice is skipped only when the requested ID equals the build already stored for
    // this player; a null buildID always shows it.
    if (buildID == null || !buildID.equals(Variables.GetBuildID(uuid)))
      player.sendMessage(ChatColor.GRAY + "Loading the build...");

    String finalPasteModifier = pasteModifier;
    Firebase.loadBuild(
      player,
      buildID,
      loadResult -> {
        if (loadResult == Firebase.LoadResult.NOT_CONNECTED) {
          Functions.sendNotConnectedMessage(player);
          return;
        }
        if (loadResult == Firebase.LoadResult.FAILED) {
          player.sendMessage("A random error occurred. Maybe try again or report the issue");
          return;
        }
        // The world captured at command time may have been unloaded while the build loaded; then
        // nothing is pasted and no message is sent.
        if (Bukkit.getWorld(world.getUID()) == null)
          return;
        if (isConstructing) {
          // Count the items the player has now, e.g. two stacks of 64 stone give 128.
          Variables.SetPlayerItems(uuid, new HashMap<>());
          for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || item.getType().isAir())
              continue;
            // Keys use the namespaced form, e.g. DIAMOND_BLOCK becomes "minecraft:diamond_block";
            // Locale.ROOT keeps the lower-casing independent of the server's locale.
            Variables.MergePlayerItem(uuid, "minecraft:" + item.getType().name().toLowerCase(Locale.ROOT), item.getAmount());
          }
        }
        String pasteResult = Functions.pasteCurrentBuilding(uuid, world, pos1, Variables.GetBuildSize(uuid), Variables.GetBuildDirection(uuid), Variables.GetBuildIDs(uuid), Variables.GetBuildData(uuid), Variables.GetBuildNBT(uuid), direction, finalPasteModifier, false, isConstructing);
        if (Functions.PASTE_BUSY.equals(pasteResult))
          player.sendMessage(ChatColor.RED + Functions.PASTE_BUSY_MESSAGE);
        else if ("scheduled".equals(pasteResult)) {
          Vector size = Variables.GetBuildSize(uuid);
          // The count is the volume of the build's bounding box, e.g. a size of 5, 4 and 3 gives
          // 60, counting every position in the box.
          int blockCount = size.getBlockX() * size.getBlockY() * size.getBlockZ();
          player.spigot().sendMessage(Functions.pastedMessage(uuid, blockCount));
        } else {
          player.sendMessage("A random error occurred. Maybe try again or report the issue");
        }
      }
    );
    // True stops Bukkit from printing usage text; the actual outcome reaches the player later
    // through the load callback.
    return true;
  }
}
