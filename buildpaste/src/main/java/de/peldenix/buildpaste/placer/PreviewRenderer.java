package de.peldenix.buildpaste.placer;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.util.Vector;

/**
 * How a build preview is drawn for one player.
 *
 * <p>{@link BuildPreview} draws with display entities,
 * {@link ParticleBuildPreview} with particles.
 */
public interface PreviewRenderer {

    /**
     * The scoreboard tag both renderers give everything they spawn.
     */
    String TAG = "buildpaste_preview";

    /**
     * Draws the build for a paste point and direction.
     */
    void update(Vector anchor, Vector pos, String direction, Vector size, String uploadDirection,
            List<Object> ids, List<String> data);

    /**
     * Shows what the player aims at. Does nothing by default.
     */
    default void updateAim(final Location eye, final Vector hitPoint, final BlockFace hitFace) {
    }

    /**
     * Removes everything drawn for the player.
     */
    void clear();
}
