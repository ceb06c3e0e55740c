/*
 * Keeps per-player data in Variables in step with who is online. An entry is created when a player
 * joins, and its removal is scheduled when the player quits; the operator check on join returns
 * either way.
 */
package de.peldenix.buildpaste.listeners;

import de.peldenix.buildpaste.util.Variables;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class JoinServerListener implements Listener {

    @EventHandler
    public static void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        Variables.CreatePlayerData(player);

        if ( !player.isOp() ) {
            return;
        }

    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // the player's data is scheduled for removal instead of being removed immediately
        Variables.ScheduleRemoval(event.getPlayer());
    }
}
