/*
 * Stores the build ID given as the first argument as the player's selected build through
 * Firebase.setSelectedBuildingID, run by Async.request. The callback replies "Build copied" on
 * code 1 and shows the not-connected message on code 0.
 */
package de.peldenix.buildpaste.commands;

import de.peldenix.buildpaste.firebase.Firebase;
import de.peldenix.buildpaste.util.Async;
import de.peldenix.buildpaste.util.Functions;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SetBuildCommand implements CommandExecutor {

  @Override
  public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {

    if (!(sender instanceof Player)) {
      return false;
    }


    Player player = (Player) sender;
    String uuid = player.getUniqueId().toString();


    // Without an argument nothing is requested and the command only returns false.
    if (args.length >= 1) {
      String buildID = args[0];
      Async.request(
          () -> Firebase.setSelectedBuildingID(uuid, buildID),
          code -> {
            // A logged-out player, a null code, or any code other than 0 and 1 gets no reply.
            if (!player.isOnline() || code == null)
              return;
            if (code == 1) {
              player.sendMessage("Build copied");
            } else if (code == 0) {
                Functions.sendNotConnectedMessage(player);
            }
          }
      );
    }
    return false;
  }

}
