// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f translation, scale;

    /**
     * Both rotations are dropped here, while Bukkit's Transformation keeps them.
     */
    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = new Vector3f(translation);
        this.scale = new Vector3f(scale);
    }

    public Vector3f getTranslation() { return translation; }
    public Vector3f getScale() { return scale; }

    @Override
    public String toString() {
        return "translation=" + translation.toString(java.text.NumberFormat.getInstance(java.util.Locale.ROOT)) + " scale="
                + scale.toString(java.text.NumberFormat.getInstance(java.util.Locale.ROOT));
    }
}
