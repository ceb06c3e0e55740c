// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit;

public enum Particle {
    DUST, FLAME, END_ROD;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            if (color == null) throw new IllegalArgumentException("color");
            this.color = color;
            this.size = size;
        }

        public Color getColor() { return color; }
        public float getSize() { return size; }
    }
}
