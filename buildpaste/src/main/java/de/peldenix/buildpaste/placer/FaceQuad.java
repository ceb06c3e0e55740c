package de.peldenix.buildpaste.placer;

import de.peldenix.buildpaste.util.Compat;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Coloured rectangles drawn as the background of a {@link TextDisplay}, visible only to one player.
 * Origin = the quad's world-space corner, u/v = the two edge vectors spanning the rectangle.
 */
final class FaceQuad {

    private static final String TEXT = " ";
    private static final float QUAD_X0 = -0.05f, QUAD_X1 = 0.075f, QUAD_Y1 = 0.25f;

    private FaceQuad() {}

    /** The quad, plus a mirrored back face when {@code bothSides}. */
    static boolean spawn(List<Display> out, Plugin plugin, Player player, World world, Location base, Vector3f origin,
                         Vector3f u, Vector3f v, Color color, int teleportDuration, boolean bothSides) {
        TextDisplay front = spawnOne(plugin, player, world, base, origin, u, v, color, teleportDuration);
        if (front == null) return false;
        out.add(front);
        if (bothSides) {
            // Starting at the far end of u and running back along it flips the normal, so this
            // face looks the other way.
            Vector3f origin2 = new Vector3f(origin).add(u);
            Vector3f u2 = new Vector3f(u).negate();
            TextDisplay back = spawnOne(plugin, player, world, base, origin2, u2, v, color, teleportDuration);
            if (back == null) return false;
            out.add(back);
        }
        return true;
    }

    private static TextDisplay spawnOne(Plugin plugin, Player player, World world, Location base, Vector3f origin,
                                        Vector3f u, Vector3f v, Color color, int teleportDuration) {
        // u and v must be non-zero, otherwise the divisions below give NaN.
        float width = u.length(), height = v.length();
        Vector3f ux = new Vector3f(u).div(width), vy = new Vector3f(v).div(height);
        Vector3f normal = new Vector3f(ux).cross(vy);
        // Rotation from the unit edge directions and their normal as matrix columns.
        Quaternionf rotation = new Quaternionf().setFromNormalized(
                new Matrix3f(ux.x, ux.y, ux.z, vy.x, vy.y, vy.z, normal.x, normal.y, normal.z));
        // Scale the text background's extent up to the quad size.
        float scaleX = width / (QUAD_X1 - QUAD_X0), scaleY = height / QUAD_Y1;
        // Shifts by the background's left extent, so its left edge lands on origin. With scaleX =
        // 8 that is 0.4 along ux.
        Vector3f translation = new Vector3f(origin).sub(new Vector3f(ux).mul(QUAD_X0 * scaleX));
        Transformation transformation = new Transformation(translation, rotation, new Vector3f(scaleX, scaleY, 1f), new Quaternionf());
        TextDisplay display = Compat.spawn(world, base, TextDisplay.class, e -> {
            // Hidden from everyone; only the owning player gets it shown.
            e.setVisibleByDefault(false);
            e.setPersistent(false);
            e.setInvulnerable(true);
            e.setSilent(true);
            e.setGravity(false);
            e.addScoreboardTag(PreviewRenderer.TAG);
            e.setText(TEXT);
            e.setDefaultBackground(false);
            e.setBackgroundColor(color);
            e.setShadowed(false);
            e.setSeeThrough(false);
            e.setBillboard(Display.Billboard.FIXED);
            e.setTransformation(transformation);
            Compat.setTeleportDuration(e, teleportDuration);
            e.setBrightness(new Display.Brightness(15, 15));
            e.setShadowStrength(0);
            e.setViewRange(10f);
        });
        if (!display.isValid()) {
            display.remove();
            return null;
        }
        // Required, because the display is hidden from everyone by default.
        player.showEntity(plugin, display);
        return display;
    }
}
