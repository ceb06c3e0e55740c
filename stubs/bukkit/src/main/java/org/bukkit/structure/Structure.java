// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.structure;

import java.util.List;
import java.util.Random;
import org.bukkit.Location;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.util.BlockVector;

public interface Structure {
    List<Palette> getPalettes();
    void fill(Location corner, BlockVector size, boolean includeEntities);
    void place(Location location, boolean includeEntities, StructureRotation rotation, Mirror mirror, int palette,
            float integrity, Random random);
}
