package de.peldenix.buildpaste.listeners;

import de.peldenix.buildpaste.items.PositionSelectorItem;
import de.peldenix.buildpaste.util.Functions;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

public class ItemClickListener implements Listener {

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Action action = event.getAction();
        // pressure plates, tripwires and other physical triggers must not run this handler
        if (action == Action.PHYSICAL) return;

        Player p = event.getPlayer();

        // block actions also fire for the off hand - only react to the main hand event once
        if (event.getHand() == EquipmentSlot.OFF_HAND) {
            // Cancel the off-hand event while the main hand holds a selector, so the off-hand item
            // is not used during a selection.
            if (PositionSelectorItem.IsPositionSelector(p.getInventory().getItemInMainHand())) {
                event.setCancelled(true);
            }
            return;
        }

        // event.getItem() is null for an empty hand, which IsPositionSelector rejects.
        if (!PositionSelectorItem.IsPositionSelector(event.getItem())) return;

        // Clicks into the air set no position but are still cancelled below.
        if (action == Action.LEFT_CLICK_BLOCK) {
            Location pos = event.getClickedBlock().getLocation();
            Functions.SetFirstPos(p, pos);
        } else if (action == Action.RIGHT_CLICK_BLOCK) {
            Location pos = event.getClickedBlock().getLocation();
            Functions.SetSecondPos(p, pos);
        }

        // cancel so the selector tool never damages, breaks or places anything
        event.setCancelled(true);
    }
}
