package de.peldenix.buildpaste.placer;

import de.peldenix.buildpaste.util.Compat;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Picks which way previews are drawn on this server: with display
 * entities where they exist, with particles where they do not.
 */
public final class Renderers {

    private Renderers() {
    }

    /**
     * Whether previews are drawn with display entities.
     */
    public static boolean usesDisplays() {
        // Compat fixes this when it loads, so the answer never changes while the server runs.
        return Compat.hasDisplayEntities();
    }

    /**
     * Each call checks again, but since the answer is fixed, previews and selections for a player
     * always use the same kind of drawing.
     */
    public static PreviewRenderer newPreview(final Plugin plugin, final Player player) {
        return usesDisplays() ? new BuildPreview(plugin, player) : new ParticleBuildPreview(player);
    }

    public static SelectionRenderer newSelection(final Plugin plugin, final Player player) {
        return usesDisplays() ? new SelectionOutline(plugin, player) : new ParticleSelectionOutline(player);
    }
}
