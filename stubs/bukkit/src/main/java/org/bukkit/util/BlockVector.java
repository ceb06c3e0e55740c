// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.util;

public class BlockVector extends Vector {
    public BlockVector(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockVector(double x, double y, double z) {
        super(x, y, z);
    }

    @Override
    public BlockVector clone() { return (BlockVector) super.clone(); }
}
