// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface BlockState {
    int getX();
    int getY();
    int getZ();
    World getWorld();
    Location getLocation();
    Block getBlock();
    Material getType();
    BlockData getBlockData();
    void setBlockData(BlockData data);
    BlockState copy();
    BlockState copy(Location location);
    boolean update();
    boolean update(boolean force);
    boolean update(boolean force, boolean applyPhysics);
}
