package de.peldenix.buildpaste.placer;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * The pos1/pos2 selection drawn as a green particle box, shown while both positions are set in the
 * player's world.
 */
public class ParticleSelectionOutline implements SelectionRenderer {

    private static final Color COLOR = Color.fromRGB(128, 199, 31);

    private final Player player;
    private int ticks;

    public ParticleSelectionOutline(Player player) {
        this.player = player;
    }

    @Override
    public void update(Location pos1, Location pos2) {
        if (pos1 == null || pos2 == null || !pos1.isWorldLoaded() || !pos2.isWorldLoaded()
                || !pos1.getWorld().equals(pos2.getWorld()) || !player.getWorld().equals(pos1.getWorld())) {
            // Resetting ticks draws the box immediately once the selection becomes valid again.
            clear();
            return;
        }
        // Redraw every 5th update.
        if (ticks++ % 5 != 0) return;
        // Block ranges are inclusive; the box is slightly outset around them.
        double outset = 0.05;
        // For example, x values 5 and 2 give minX 1.95 and maxX 6.05.
        double minX = Math.min(pos1.getBlockX(), pos2.getBlockX()) - outset;
        double minY = Math.min(pos1.getBlockY(), pos2.getBlockY()) - outset;
        double minZ = Math.min(pos1.getBlockZ(), pos2.getBlockZ()) - outset;
        double maxX = Math.max(pos1.getBlockX(), pos2.getBlockX()) + 1 + outset;
        double maxY = Math.max(pos1.getBlockY(), pos2.getBlockY()) + 1 + outset;
        double maxZ = Math.max(pos1.getBlockZ(), pos2.getBlockZ()) + 1 + outset;
        ParticleBox.draw(player, minX, minY, minZ, maxX, maxY, maxZ, COLOR, COLOR);
    }

    @Override
    public void clear() {
        ticks = 0;
    }
}
