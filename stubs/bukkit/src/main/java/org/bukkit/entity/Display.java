// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

public interface Display extends Entity {
    void setTransformation(Transformation transformation);
    void setTeleportDuration(int duration);
    void setViewRange(float range);
    void setShadowStrength(float strength);
    void setBillboard(Billboard billboard);
    void setGlowColorOverride(Color color);
    void setBrightness(Brightness brightness);

    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    final class Brightness {
        /**
         * Checks the range but stores neither value, unlike Bukkit's Brightness.
         */
        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) throw new IllegalArgumentException("light 0-15");
        }
    }
}
