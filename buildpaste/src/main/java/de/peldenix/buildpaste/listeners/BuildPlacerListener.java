package de.peldenix.buildpaste.listeners;

import de.peldenix.buildpaste.items.BuildPlacerItem;
import de.peldenix.buildpaste.placer.BuildPlacerManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Hands the player's actions with the Build Placer to BuildPlacerManager.
 */
public class BuildPlacerListener implements Listener {

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        // pressure plates and tripwires are no clicks
        if (action == Action.PHYSICAL) return;

        Player p = event.getPlayer();

        // the off-hand event of the same click is only cancelled, so the off-hand item is not used
        if (event.getHand() == EquipmentSlot.OFF_HAND) {
            if (BuildPlacerItem.IsBuildPlacer(p.getInventory().getItemInMainHand())) {
                event.setCancelled(true);
            }
            return;
        }

        if (!BuildPlacerItem.IsBuildPlacer(event.getItem())) return;

        if (action == Action.LEFT_CLICK_BLOCK || action == Action.LEFT_CLICK_AIR) {
            BuildPlacerManager.onLeftClick(p);
        } else if (action == Action.RIGHT_CLICK_BLOCK || action == Action.RIGHT_CLICK_AIR) {
            BuildPlacerManager.onRightClick(p);
        }

        // the placer never breaks, places or uses anything itself
        event.setCancelled(true);
    }

    @EventHandler
    public void onSwing(PlayerAnimationEvent event) {
        // only swings with the placer count towards a held button
        Player p = event.getPlayer();
        if (BuildPlacerItem.IsBuildPlacer(p.getInventory().getItemInMainHand())) {
            BuildPlacerManager.onSwing(p);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        BuildPlacerManager.onQuit(event.getPlayer());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        BuildPlacerManager.onWorldChange(event.getPlayer());
    }
}
