// Stand-in for a Minecraft server: a block position in a world.
package standin.bukkit;

import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

public final class SBlock implements Block {
    private final SWorld world;
    private final int x, y, z;

    SBlock(SWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public int getX() { return x; }
    @Override
    public int getY() { return y; }
    @Override
    public int getZ() { return z; }
    @Override
    public Location getLocation() { return new Location(world, x, y, z); }
    @Override
    public Material getType() { return world.data(x, y, z).getMaterial(); }
    @Override
    public BlockData getBlockData() { return world.data(x, y, z).clone(); }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        if (!type.isBlock()) throw new IllegalArgumentException(type + " is not a block");
        // applyPhysics is ignored here and in setBlockData, whereas a server runs physics updates
        // when it is true.
        if (type != getType()) world.set(x, y, z, type.createBlockData());
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) { world.set(x, y, z, data); }

    @Override
    public boolean equals(Object o) { return o instanceof SBlock b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override
    public int hashCode() { return Objects.hash(world.getName(), x, y, z); }
    @Override
    public String toString() { return "SBlock{" + world.getName() + " " + x + " " + y + " " + z + " " + getType() + "}"; }
}
