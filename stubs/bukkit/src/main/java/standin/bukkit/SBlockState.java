// Stand-in for a Minecraft server: a snapshot of a block with its block-entity data.
package standin.bukkit;

import net.kyori.adventure.nbt.CompoundBinaryTag;
import org.bukkit.Location;
import org.bukkit.block.BlockState;

public final class SBlockState implements BlockState {
    private final SWorld world;
    private final int x, y, z;
    private SBlockData data;
    final CompoundBinaryTag nbt;

    SBlockState(SWorld world, int x, int y, int z, SBlockData data, CompoundBinaryTag nbt) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.data = data.clone();
        this.nbt = nbt;
    }

    SBlockData data() { return data; }
    @Override
    public int getX() { return x; }
    @Override
    public int getY() { return y; }
    @Override
    public int getZ() { return z; }
    BlockState copy() { return new SBlockState(world, x, y, z, data, nbt); }

    @Override
    public BlockState copy(Location l) {
        return new SBlockState((SWorld) l.getWorld(), l.getBlockX(), l.getBlockY(), l.getBlockZ(), data, nbt);
    }

    /** Writes the state and its block-entity data into the world; without force only onto a block of the same material. */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        SWorld w = placed();
        if (!force && w.data(x, y, z).getMaterial() != data.getMaterial()) return false;
        w.set(x, y, z, data);
        if (nbt != null) w.setTile(x, y, z, nbt);
        return true;
    }

    private SWorld placed() {
        if (world == null) throw new IllegalStateException("The blockState must be placed to call this method");
        return world;
    }
}
