// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.structure;

import java.util.List;
import org.bukkit.block.BlockState;

public interface Palette {
    List<BlockState> getBlocks();
}
