// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit;

import org.bukkit.block.BlockState;

public interface Chunk {
    BlockState[] getTileEntities();
}
