/*
 * Binds the player's currently selected build to the Build Placer held in the main hand. Sender,
 * permission and held item are checked on the calling thread. Async.request then runs the Firebase
 * lookups of the selected build ID and its name away from that thread. It hands either a
 * two-element array or null to a callback, which re-checks the player and the item before writing
 * the binding and notifying BuildPlacerManager.
 */
package de.peldenix.buildpaste.commands;

import de.peldenix.buildpaste.firebase.Firebase;
import de.peldenix.buildpaste.items.BuildPlacerItem;
import de.peldenix.buildpaste.placer.BuildPlacerManager;
import de.peldenix.buildpaste.util.Async;
import de.peldenix.buildpaste.util.Functions;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class BindBuildCommand implements CommandExecutor {
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can bind builds");
            return true;
        }
        if (!Functions.checkPermissions(player, "paste"))
            return true;
        // Checked here so the player hears about a wrong item before any lookup starts; checked
        // again in the callback because the held item can change while the request runs.
        if (!BuildPlacerItem.IsBuildPlacer(player.getInventory().getItemInMainHand())) {
            player.sendMessage(ChatColor.RED + "You can only bind builds to the Build Placer item. Do /buildplacer to get one.");
            return true;
        }
        String uuid = player.getUniqueId().toString();
        player.sendMessage(ChatColor.GRAY + "Looking up your selected build...");
        Async.request(
                () -> {
                    String data = Firebase.getSelectedBuildingID(uuid);
                    // Null, "error" and empty IDs all mean no usable selection; returning null
                    // makes the callback show the not-connected message.
                    if (data == null || data.equals("error") || data.isEmpty())
                        return null;
                    String name = Firebase.getBuildName(data);
                    // Element 0 is the build ID and element 1 the display name, which falls back
                    // to "Unnamed" when the name lookup gives null or empty.
                    return new String[]{data, name == null || name.isEmpty() ? "Unnamed" : name};
                },
                data -> {
                    // The player may have logged out while the lookup ran; then there is nobody to
                    // deliver the result to.
                    if (!player.isOnline())
                        return;
                    if (data == null) {
                        Functions.sendNotConnectedMessage(player);
                        return;
                    }
                    ItemStack buildPlacer = player.getInventory().getItemInMainHand();
                    if (!BuildPlacerItem.IsBuildPlacer(buildPlacer)) {
                        player.sendMessage(ChatColor.RED + "Hold the Build Placer until the build is bound to it");
                        return;
                    }
                    BuildPlacerItem.bind(buildPlacer, data[0], data[1]);
                    // The bound stack is written back to the main hand after bind so the inventory
                    // holds the changed item before the manager is told.
                    player.getInventory().setItemInMainHand(buildPlacer);
                    BuildPlacerManager.onBuildBound(player);
                    player.sendMessage(ChatColor.GREEN + data[1] + " bound successfully");
                }
        );
        return true;
    }

}
