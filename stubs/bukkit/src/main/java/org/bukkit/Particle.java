// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit;

public enum Particle {
    DUST, FLAME, END_ROD;

    public static class DustOptions {
        public DustOptions(Color color, float size) {
            if (color == null) throw new IllegalArgumentException("color");
        }
    }
}
