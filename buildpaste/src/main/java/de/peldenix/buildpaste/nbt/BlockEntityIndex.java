package de.peldenix.buildpaste.nbt;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.block.BlockState;

/**
 * Answers whether a block has a tile entity, caching the tile entity positions of each chunk
 * on its first lookup.
 */
public final class BlockEntityIndex {

    private final World world;

    /** Chunk key -> the packed positions of the chunk's tile entities. */
    private final Map<Long, Set<Long>> chunks = new HashMap<>();

    public BlockEntityIndex(final World world) {
        this.world = world;
    }

    /** Whether a tile entity occupies the position. */
    public boolean hasBlockEntity(final int x, final int y, final int z) {
        // The arithmetic shift floors negative coordinates, so x = -1 lies in chunk -1.
        final int chunkX = x >> 4;
        final int chunkZ = z >> 4;
        // Z is masked to 32 bits so that its sign bits do not overwrite chunkX in the high half.
        final long chunkKey = (long) chunkX << 32 ^ chunkZ & 0xffffffffL;
        Set<Long> positions = chunks.get(chunkKey);
        if (positions == null) {
            positions = new HashSet<>();
            // The set is built once per chunk; tile entities placed or removed afterwards are not
            // reflected.
            for (final BlockState state : world.getChunkAt(chunkX, chunkZ).getTileEntities()) {
                positions.add(positionKey(state.getX(), state.getY(), state.getZ()));
            }
            chunks.put(chunkKey, positions);
        }
        return positions.contains(positionKey(x, y, z));
    }

    /** Packs a position into a long: 26 bits each for x and z, 12 bits for y. */
    private static long positionKey(final int x, final int y, final int z) {
        // Each coordinate is cut to its low bits, so y is only distinct modulo 4096; for example,
        // y = -64 packs as 0xfc0.
        return (long) (x & 0x3ffffff) << 38 | (long) (z & 0x3ffffff) << 12 | y & 0xfff;
    }

}
