// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface Block {
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Material getType();
    BlockData getBlockData();
    void setType(Material type, boolean applyPhysics);
    void setBlockData(BlockData data, boolean applyPhysics);
}
