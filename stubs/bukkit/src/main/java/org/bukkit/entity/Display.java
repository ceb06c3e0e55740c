// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

public interface Display extends Entity {
    Transformation getTransformation();
    void setTransformation(Transformation transformation);
    int getTeleportDuration();
    void setTeleportDuration(int duration);
    float getViewRange();
    void setViewRange(float range);
    void setShadowStrength(float strength);
    Billboard getBillboard();
    void setBillboard(Billboard billboard);
    Color getGlowColorOverride();
    void setGlowColorOverride(Color color);
    Brightness getBrightness();
    void setBrightness(Brightness brightness);

    enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    final class Brightness {
        private final int blockLight, skyLight;

        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) throw new IllegalArgumentException("light 0-15");
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }

        public int getBlockLight() { return blockLight; }
        public int getSkyLight() { return skyLight; }
    }
}
