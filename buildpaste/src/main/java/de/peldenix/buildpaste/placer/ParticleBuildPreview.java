package de.peldenix.buildpaste.placer;

import de.peldenix.buildpaste.util.Compat;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Particle preview of the build region: an outlined box around the build's bounds, plus a hit
 * marker and a cross along the region's floor at the aimed point.
 */
public class ParticleBuildPreview implements PreviewRenderer {

    private static final Color PLACER_COLOR = Color.fromRGB(205, 70, 255);

    /** Radius of the dust ring around the hit point. */
    private static final double HIT_RING_RADIUS = 0.3;
    private static final int HIT_RING_POINTS = 10;
    /** Dust particle size of the hit marker. */
    private static final float HIT_SIZE = 0.8f;
    /** The hit markers move with the aim, so they redraw on a faster cadence than the region box. */
    private static final int HIT_REDRAW_PERIOD = 3;

    /** Lift of the box floor above the build's bottom. */
    private static final double GROUND_LIFT = 0.05;

    private final Player player;

    /** The bounds last drawn. */
    private int[] shown;
    private int ticks;
    private int aimTicks;

    public ParticleBuildPreview(Player player) {
        this.player = player;
    }

    @Override
    public void update(Vector anchor, Vector pos, String direction, Vector size, String uploadDirection, List<Object> ids, List<String> data) {
        int[] bounds = PreviewGeometry.bounds(pos, size, uploadDirection, direction);
        // Compared by content, since bounds is a new array on every call.
        if (shown == null || !Arrays.equals(bounds, shown)) {
            shown = bounds;
            // Redraw at once when the bounds change.
            ticks = 0;
        }
        // Draws on every 5th update: 0, 5, 10 and so on. A reset counter draws at once.
        if (ticks++ % 5 != 0) return;
        double outset = 0.05;
        // Bounds are inclusive block coordinates, so the max side adds 1. The floor is lifted
        // instead of outset.
        ParticleBox.draw(player,
                bounds[0] - outset, bounds[1] + GROUND_LIFT, bounds[2] - outset,
                bounds[3] + 1 + outset, bounds[4] + 1 + outset, bounds[5] + 1 + outset,
                PLACER_COLOR, PLACER_COLOR);
    }

    @Override
    public void updateAim(Location eye, Vector hitPoint, BlockFace hitFace) {
        if (aimTicks++ % HIT_REDRAW_PERIOD != 0) return;
        hitMarker(hitPoint, hitFace);
        // The cross needs the bounds from an earlier update and is skipped before one.
        if (shown != null) cross(hitPoint, shown);
    }

    /**
     * Axis cross on the region's floor through the hit point, running to the region borders. The hit
     * is clamped to the region on x/z.
     */
    private void cross(Vector hitPoint, int[] bounds) {
        double outset = 0.05;
        double minX = bounds[0] - outset, maxX = bounds[3] + 1 + outset;
        double minZ = bounds[2] - outset, maxZ = bounds[5] + 1 + outset;
        double y = bounds[1] + GROUND_LIFT;
        // A hit outside the region is clamped to its outset border, so the lines never leave the
        // box.
        double x = Math.max(minX, Math.min(maxX, hitPoint.getX()));
        double z = Math.max(minZ, Math.min(maxZ, hitPoint.getZ()));
        ParticleBox.line(player, x, y, z, minX, y, z, PLACER_COLOR);
        ParticleBox.line(player, x, y, z, maxX, y, z, PLACER_COLOR);
        ParticleBox.line(player, x, y, z, x, y, minZ, PLACER_COLOR);
        ParticleBox.line(player, x, y, z, x, y, maxZ, PLACER_COLOR);
    }

    /**
     * Dust dot plus a dust ring around it in the plane of the hit face, slightly off the surface.
     * Without a face the plane is horizontal.
     */
    private void hitMarker(Vector hitPoint, BlockFace hitFace) {
        Vector normal = hitFace == null ? new Vector(0, 1, 0) : hitFace.getDirection();
        // Near vertical normals use the x axis, because the cross product with up would be close
        // to zero there. For an up normal the ring lies in the x/z plane.
        Vector u = Math.abs(normal.getY()) < 0.9 ? normal.clone().crossProduct(new Vector(0, 1, 0)) : new Vector(1, 0, 0);
        u.normalize();
        Vector v = normal.clone().crossProduct(u).normalize();
        Vector center = hitPoint.clone().add(normal.clone().multiply(0.03));
        Compat.spawnDust(player, center.getX(), center.getY(), center.getZ(), PLACER_COLOR, HIT_SIZE);
        for (int i = 0; i < HIT_RING_POINTS; i++) {
            // Ten points, 36 degrees apart.
            double angle = 2 * Math.PI * i / HIT_RING_POINTS;
            Vector p = center.clone()
                    .add(u.clone().multiply(Math.cos(angle) * HIT_RING_RADIUS))
                    .add(v.clone().multiply(Math.sin(angle) * HIT_RING_RADIUS));
            Compat.spawnDust(player, p.getX(), p.getY(), p.getZ(), PLACER_COLOR, HIT_SIZE);
        }
    }

    @Override
    public void clear() {
        // Makes the next update redraw at once.
        shown = null;
        ticks = 0;
        aimTicks = 0;
    }

}
