// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.block;

import org.bukkit.Location;

public interface BlockState {
    int getX();
    int getY();
    int getZ();
    BlockState copy(Location location);
    boolean update(boolean force, boolean applyPhysics);
}
