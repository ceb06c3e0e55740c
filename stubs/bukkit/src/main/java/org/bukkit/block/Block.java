// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    int getX();
    int getY();
    int getZ();
    World getWorld();
    Location getLocation();
    Material getType();
    BlockData getBlockData();
    BlockState getState();
    Block getRelative(BlockFace face);
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    void setBlockData(BlockData data);
    void setBlockData(BlockData data, boolean applyPhysics);
}
