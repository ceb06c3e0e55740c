/*
 * Links the player's Minecraft account to an online account through Firebase.connectAccounts, with
 * an optional email as the first argument. The request runs through Async.request, and its
 * returned status code selects the chat reply in the callback.
 */
package de.peldenix.buildpaste.commands;

import de.peldenix.buildpaste.firebase.Firebase;
import de.peldenix.buildpaste.util.Async;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ConnectAccountsCommand implements CommandExecutor {
  @Override
  public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
    if (!(sender instanceof Player)) {
      return false;
    }
    Player player = (Player) sender;
    String uuid = player.getUniqueId().toString();
    // With no argument the one-argument overload is called; arguments after the first are ignored.
    String email = args.length >= 1 ? args[0] : null;
    Async.request(
        () -> email != null ? Firebase.connectAccounts(uuid, email) : Firebase.connectAccounts(uuid),
        code -> {
              // A logged-out player, a null code, or any code other than 200 and 404 gets no
              // reply.
              if (!player.isOnline() || code == null)
                return;
              if (code == 200) {
                player.sendMessage("Accounts connected successfully");
              } else if (code == 404) {
                  player.sendMessage("Your email wasn't found in combination with your minecraft name :(");
              }
        }
    );
    return false;
  }
}
