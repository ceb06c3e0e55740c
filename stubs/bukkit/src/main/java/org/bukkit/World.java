// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    String getName();
    UUID getUID();
    int getMinHeight();
    int getMaxHeight();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location location);
    Chunk getChunkAt(int x, int z);
    boolean isChunkLoaded(int x, int z);
    List<Entity> getEntities();
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);
}
