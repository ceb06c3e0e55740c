package de.peldenix.buildpaste.placer;

import org.bukkit.Location;

/**
 * How the selected area is drawn for one player.
 *
 * <p>{@link SelectionOutline} outlines the area with display entities,
 * {@link ParticleSelectionOutline} with particles.
 */
public interface SelectionRenderer {

    /**
     * Outlines the area between the two positions, hiding the old outline.
     *
     * @param pos1 a world position of the selection
     * @param pos2 the opposite world position of the selection
     */
    void update(Location pos1, Location pos2);

    /**
     * Removes the outline of the player.
     */
    void clear();
}
