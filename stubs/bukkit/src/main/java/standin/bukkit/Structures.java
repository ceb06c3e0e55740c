// Stand-in for a Minecraft server: structures in vanilla's structure-file form (gzip NBT), without a data fixer.
package standin.bukkit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.IntArrayBinaryTag;
import net.kyori.adventure.nbt.IntBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.NumberBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.structure.Palette;
import org.bukkit.structure.Structure;
import org.bukkit.structure.StructureManager;
import org.bukkit.util.BlockVector;

public final class Structures implements StructureManager {
    static final int DATA_VERSION = 4189;

    @Override
    public Structure createStructure() { return new SStructure(); }

    @Override
    public void saveStructure(OutputStream out, Structure structure) throws IOException {
        SStructure s = (SStructure) structure;
        List<String> paletteKeys = new ArrayList<>();
        ListBinaryTag.Builder<CompoundBinaryTag> palette = ListBinaryTag.builder(BinaryTagTypes.COMPOUND);
        ListBinaryTag.Builder<CompoundBinaryTag> blocks = ListBinaryTag.builder(BinaryTagTypes.COMPOUND);
        for (SBlockState b : s.blocks) {
            String key = b.data().getAsString();
            int index = paletteKeys.indexOf(key);
            if (index < 0) {
                index = paletteKeys.size();
                paletteKeys.add(key);
                CompoundBinaryTag entry = CompoundBinaryTag.builder().putString("Name", key.replaceAll("\\[.*", "")).build();
                if (!b.data().states().isEmpty()) {
                    CompoundBinaryTag.Builder props = CompoundBinaryTag.builder();
                    b.data().states().forEach(props::putString);
                    entry = entry.put("Properties", props.build());
                }
                palette.add(entry);
            }
            CompoundBinaryTag block = CompoundBinaryTag.builder().put("pos", ints(b.getX(), b.getY(), b.getZ())).putInt("state", index).build();
            blocks.add(b.nbt == null ? block : block.put("nbt", b.nbt));
        }
        CompoundBinaryTag root = CompoundBinaryTag.builder().putInt("DataVersion", DATA_VERSION)
                .put("size", ints(s.size.getBlockX(), s.size.getBlockY(), s.size.getBlockZ())).put("palette", palette.build())
                .put("blocks", blocks.build()).put("entities", s.entities).build();
        BinaryTagIO.writer().write(root, out, BinaryTagIO.Compression.GZIP);
    }

    @Override
    public Structure loadStructure(InputStream in) throws IOException {
        CompoundBinaryTag root = BinaryTagIO.unlimitedReader().read(in, BinaryTagIO.Compression.GZIP);
        SStructure s = new SStructure();
        int[] size = ints(root.get("size"));
        s.size = new BlockVector(size[0], size[1], size[2]);
        List<SBlockData> palette = new ArrayList<>();
        for (BinaryTag t : root.getList("palette")) {
            CompoundBinaryTag p = (CompoundBinaryTag) t;
            Map<String, String> props = new LinkedHashMap<>();
            CompoundBinaryTag pt = p.getCompound("Properties");
            for (String k : pt.keySet()) if (pt.get(k) instanceof StringBinaryTag v) props.put(k, v.value());
            palette.add(SBlockData.lenient(p.getString("Name").toLowerCase(Locale.ROOT), props));
        }
        for (BinaryTag t : root.getList("blocks")) {
            CompoundBinaryTag b = (CompoundBinaryTag) t;
            int[] pos = ints(b.get("pos"));
            int state = b.getInt("state", -1);
            if (pos.length != 3 || state < 0 || state >= palette.size()) throw new IOException("Bad structure block " + b);
            BinaryTag nbt = b.get("nbt");
            s.blocks.add(new SBlockState(null, pos[0], pos[1], pos[2], palette.get(state), nbt instanceof CompoundBinaryTag c ? c : null));
        }
        s.entities = root.getList("entities", BinaryTagTypes.COMPOUND);
        return s;
    }

    private static ListBinaryTag ints(int... v) {
        ListBinaryTag.Builder<IntBinaryTag> b = ListBinaryTag.builder(BinaryTagTypes.INT);
        for (int i : v) b.add(IntBinaryTag.intBinaryTag(i));
        return b.build();
    }

    private static int[] ints(BinaryTag tag) throws IOException {
        if (tag instanceof IntArrayBinaryTag a) return a.value();
        if (!(tag instanceof ListBinaryTag l)) throw new IOException("Expected a list of numbers, got " + tag);
        int[] out = new int[l.size()];
        for (int i = 0; i < out.length; i++) {
            if (!(l.get(i) instanceof NumberBinaryTag n)) throw new IOException("Expected a number in " + tag);
            out[i] = n.intValue();
        }
        return out;
    }

    static final class SStructure implements Structure {
        BlockVector size = new BlockVector(0, 0, 0);
        final List<SBlockState> blocks = new ArrayList<>();
        ListBinaryTag entities = ListBinaryTag.empty();

        /**
         * This stub holds at most one palette and the loader reads only the single palette key,
         * whereas Bukkit keeps every palette of a multi-palette structure.
         */
        int getPaletteCount() { return blocks.isEmpty() ? 0 : 1; }

        @Override
        public List<Palette> getPalettes() {
            if (blocks.isEmpty()) return new ArrayList<>();
            List<BlockState> copy = new ArrayList<>();
            for (SBlockState b : blocks) copy.add(b.copy());
            return new ArrayList<>(List.of(new Palette() {
                @Override
                public List<BlockState> getBlocks() { return copy; }
            }));
        }

        /**
         * The includeEntities flag is ignored here and the entity list is always emptied, whereas
         * Bukkit copies the region's entities when the flag is true.
         */
        @Override
        public void fill(Location corner, BlockVector size, boolean includeEntities) {
            if (size.getBlockX() < 1 || size.getBlockY() < 1 || size.getBlockZ() < 1) throw new IllegalArgumentException("Size must be at least 1x1x1");
            SWorld w = (SWorld) corner.getWorld();
            this.size = size.clone();
            blocks.clear();
            entities = ListBinaryTag.empty();
            int ox = corner.getBlockX(), oy = corner.getBlockY(), oz = corner.getBlockZ();
            for (int x = 0; x < size.getBlockX(); x++) {
                for (int y = 0; y < size.getBlockY(); y++) {
                    for (int z = 0; z < size.getBlockZ(); z++) {
                        blocks.add(new SBlockState(null, x, y, z, w.data(ox + x, oy + y, oz + z), w.tile(ox + x, oy + y, oz + z)));
                    }
                }
            }
        }

        /**
         * This stub ignores includeEntities and never spawns stored entities, unlike Bukkit.
         */
        @Override
        public void place(Location at, boolean includeEntities, StructureRotation rotation, Mirror mirror, int palette,
                float integrity, Random random) {
            // Bukkit applies any rotation and mirror, but this stub throws unless both are NONE.
            if (rotation != StructureRotation.NONE || mirror != Mirror.NONE) throw new UnsupportedOperationException("stand-in places unrotated only");
            if (palette < -1 || palette >= Math.max(1, getPaletteCount())) throw new IllegalArgumentException("No palette " + palette);
            SWorld w = (SWorld) at.getWorld();
            for (SBlockState b : blocks) {
                if (integrity < 1 && random.nextFloat() > integrity) continue;
                int x = at.getBlockX() + b.getX(), y = at.getBlockY() + b.getY(), z = at.getBlockZ() + b.getZ();
                w.clearTile(x, y, z);
                w.set(x, y, z, b.data());
                if (b.nbt != null) w.setTile(x, y, z, b.nbt);
            }
        }
    }
}
