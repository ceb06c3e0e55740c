package de.peldenix.buildpaste.placer;

import de.peldenix.buildpaste.util.Compat;

import org.bukkit.Color;
import org.bukkit.entity.Player;

/**
 * Dust particle boxes and lines, shown only to one player. Used by the particle previews on
 * servers without display entities.
 */
final class ParticleBox {

    /** Distance between two dust points on a line. */
    private static final double STEP = 0.25;
    /** Most points on one line, so long edges are drawn sparser instead of flooding the client. */
    private static final int MAX_POINTS = 200;
    private static final float LINE_SIZE = 0.7f;
    private static final float CORNER_SIZE = 1.5f;

    private ParticleBox() {
    }

    /** Draws the twelve edges of the box and marks its eight corners. */
    static void draw(Player player, double minX, double minY, double minZ,
                     double maxX, double maxY, double maxZ, Color edgeColor, Color cornerColor) {
        double[] xs = {minX, maxX};
        double[] ys = {minY, maxY};
        double[] zs = {minZ, maxZ};
        // Four edges along each axis.
        for (double y : ys) {
            for (double z : zs) {
                line(player, minX, y, z, maxX, y, z, edgeColor);
            }
        }
        for (double x : xs) {
            for (double z : zs) {
                line(player, x, minY, z, x, maxY, z, edgeColor);
            }
        }
        for (double x : xs) {
            for (double y : ys) {
                line(player, x, y, minZ, x, y, maxZ, edgeColor);
            }
        }
        for (double x : xs) {
            for (double y : ys) {
                for (double z : zs) {
                    Compat.spawnDust(player, x, y, z, cornerColor, CORNER_SIZE);
                }
            }
        }
    }

    /** Puts dust points along the line, both ends included. */
    static void line(Player player, double x1, double y1, double z1,
                     double x2, double y2, double z2, Color color) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A 2 block line gets 8 steps, so 9 points.
        int steps = Math.max(1, Math.min(MAX_POINTS, (int) Math.ceil(length / STEP)));
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            Compat.spawnDust(player, x1 + dx * t, y1 + dy * t, z1 + dz * t, color, LINE_SIZE);
        }
    }
}
