// Stand-in for a Minecraft server: a flat world that stores only the blocks that were changed.
package standin.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class SWorld implements World {
    static final int MIN = -64, MAX = 320, GROUND = 63;
    private static final SBlockData STONE = (SBlockData) Material.STONE.createBlockData(),
            GRASS = (SBlockData) Material.GRASS_BLOCK.createBlockData(), AIR = (SBlockData) Material.AIR.createBlockData(),
            VOID = (SBlockData) Material.VOID_AIR.createBlockData();
    private final String name;
    private final UUID uid;
    final StandInServer server;
    private final Map<Long, SBlockData> blocks = new HashMap<>();
    private final Map<Long, CompoundBinaryTag> tiles = new HashMap<>();
    final List<SEntity> entities = new ArrayList<>();

    SWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes());
    }

    static long key(int x, int y, int z) {
        return (long) (x & 0x3FFFFFF) << 38 | (long) (z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    private static int[] unkey(long k) {
        return new int[] {(int) (k >> 38), (int) (k << 52 >> 52), (int) (k << 26 >> 38)};
    }

    /** The block data at a position (not a copy: callers must not change it). */
    SBlockData data(int x, int y, int z) {
        if (y < MIN || y >= MAX) return VOID;
        SBlockData d = blocks.get(key(x, y, z));
        return d != null ? d : y < GROUND ? STONE : y == GROUND ? GRASS : AIR;
    }

    CompoundBinaryTag tile(int x, int y, int z) { return tiles.get(key(x, y, z)); }

    /** Sets a block; its block-entity data goes when the material changes, a block-entity block starts with empty data. */
    void set(int x, int y, int z, BlockData bd) {
        if (y < MIN || y >= MAX) return;
        SBlockData d = ((SBlockData) bd).clone();
        long k = key(x, y, z);
        if (data(x, y, z).material != d.material) tiles.remove(k);
        blocks.remove(k);
        if (!d.equals(data(x, y, z))) blocks.put(k, d);
        if (d.material.blockEntityId() != null && !tiles.containsKey(k)) setTile(x, y, z, CompoundBinaryTag.empty());
    }

    /** Sets the block-entity data of a block that can carry it; position keys are dropped, the id kept or added. */
    void setTile(int x, int y, int z, CompoundBinaryTag tag) {
        String id = data(x, y, z).material.blockEntityId();
        if (id == null || tag == null) return;
        tag = tag.remove("x").remove("y").remove("z");
        if (tag.getString("id").isEmpty()) tag = tag.putString("id", id);
        tiles.put(key(x, y, z), tag);
    }

    void clearTile(int x, int y, int z) { tiles.remove(key(x, y, z)); }

    @Override
    public String getName() { return name; }
    @Override
    public UUID getUID() { return uid; }
    @Override
    public int getMinHeight() { return MIN; }
    @Override
    public int getMaxHeight() { return MAX; }
    @Override
    public Block getBlockAt(int x, int y, int z) { return new SBlock(this, x, y, z); }
    @Override
    public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    @Override
    public boolean isChunkLoaded(int x, int z) { return true; }

    @Override
    public Chunk getChunkAt(int cx, int cz) {
        return new Chunk() {
            @Override
            public BlockState[] getTileEntities() {
                List<BlockState> out = new ArrayList<>();
                tiles.forEach((k, t) -> {
                    int[] p = unkey(k);
                    if (p[0] >> 4 == cx && p[2] >> 4 == cz) out.add(new SBlockState(SWorld.this, p[0], p[1], p[2], data(p[0], p[1], p[2]), t));
                });
                return out.toArray(new BlockState[0]);
            }
        };
    }

    @Override
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>(entities);
        out.addAll(getPlayers());
        return out;
    }

    List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (SPlayer p : server.online()) if (p.getWorld() == this) out.add(p);
        return out;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        SEntity e;
        // Only block displays and text displays can be spawned here, and any other class throws.
        // Bukkit spawns any entity class the server can create.
        if (type == BlockDisplay.class) e = new SEntity.SBlockDisplay(this, location);
        else if (type == TextDisplay.class) e = new SEntity.STextDisplay(this, location);
        else throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        if (function != null) function.accept((T) e);
        entities.add(e);
        return (T) e;
    }

    /** Walks the blocks along the ray (Amanatides-Woo) to the first one it hits, with the face it entered by. */
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluids,
            boolean ignorePassable) {
        Vector d = direction.clone().normalize();
        double[] o = {start.getX(), start.getY(), start.getZ()}, dir = {d.getX(), d.getY(), d.getZ()};
        int[] b = {start.getBlockX(), start.getBlockY(), start.getBlockZ()}, step = new int[3];
        double[] tMax = new double[3], tDelta = new double[3];
        for (int i = 0; i < 3; i++) {
            step[i] = dir[i] > 0 ? 1 : dir[i] < 0 ? -1 : 0;
            tDelta[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dir[i]);
            tMax[i] = step[i] == 0 ? Double.POSITIVE_INFINITY : (step[i] > 0 ? b[i] + 1 - o[i] : o[i] - b[i]) * tDelta[i];
        }
        BlockFace face = null;
        double t = 0;
        BlockFace[][] faces = {{BlockFace.WEST, BlockFace.EAST}, {BlockFace.DOWN, BlockFace.UP}, {BlockFace.NORTH, BlockFace.SOUTH}};
        while (t <= maxDistance) {
            Material m = data(b[0], b[1], b[2]).material;
            // Any fluid stops the ray unless the mode is NEVER, so SOURCE_ONLY acts like ALWAYS
            // here. In Bukkit, SOURCE_ONLY hits only source blocks.
            boolean hit = !m.isAir() && !(m.isFluid() && fluids == FluidCollisionMode.NEVER)
                    && !(ignorePassable && m.isPassable() && !m.isFluid());
            if (hit) {
                // Every non-air block counts as a full cube, so the hit point is where the ray
                // enters the block's cell, or the start point when the start block is hit. Bukkit
                // tests the ray against the block's real collision shape.
                Vector at = new Vector(o[0] + dir[0] * t, o[1] + dir[1] * t, o[2] + dir[2] * t);
                return new RayTraceResult(at, getBlockAt(b[0], b[1], b[2]), face);
            }
            int i = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
            b[i] += step[i];
            t = tMax[i];
            tMax[i] += tDelta[i];
            face = faces[i][step[i] > 0 ? 0 : 1];
        }
        return null;
    }

    @Override
    public String toString() { return "SWorld{" + name + "}"; }
}
