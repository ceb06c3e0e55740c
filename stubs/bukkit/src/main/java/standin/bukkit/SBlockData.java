// Stand-in for a Minecraft server: block data as a material plus its states.
package standin.bukkit;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;

public class SBlockData implements BlockData {
    final Material material;
    final TreeMap<String, String> states;

    SBlockData(Material material, TreeMap<String, String> states) {
        this.material = material;
        this.states = states;
    }

    public static SBlockData of(Material material, TreeMap<String, String> states) {
        return states.containsKey("facing") ? new Facing(material, states) : new SBlockData(material, states);
    }

    /** Block data as a structure file gives it: unknown blocks become air, unknown or bad states are dropped. */
    static SBlockData lenient(String name, Map<String, String> props) {
        Material found = Material.matchMaterial(name);
        Material m = found == null || !found.isBlock() ? Material.AIR : found;
        SBlockData d = (SBlockData) m.createBlockData();
        props.forEach((k, v) -> {
            try {
                d.states.put(k, ((SBlockData) m.createBlockData("[" + k + "=" + v + "]")).states.get(k));
            } catch (IllegalArgumentException ignored) {
                // vanilla drops a state it cannot read
            }
        });
        return d;
    }

    public Map<String, String> states() { return states; }
    @Override
    public Material getMaterial() { return material; }

    @Override
    public String getAsString() {
        StringBuilder sb = new StringBuilder("minecraft:").append(material.name().toLowerCase(Locale.ROOT));
        if (!states.isEmpty()) {
            sb.append('[');
            states.forEach((k, v) -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append(k).append('=').append(v));
            sb.append(']');
        }
        return sb.toString();
    }

    @Override
    public SBlockData clone() { return of(material, new TreeMap<>(states)); }
    @Override
    public boolean equals(Object o) { return o instanceof SBlockData d && d.material == material && d.states.equals(states); }
    @Override
    public int hashCode() { return material.hashCode() * 31 + states.hashCode(); }
    @Override
    public String toString() { return getAsString(); }

    static final class Facing extends SBlockData implements Directional {
        Facing(Material material, TreeMap<String, String> states) {
            super(material, states);
        }

        @Override
        public void setFacing(BlockFace facing) {
            if (!getFaces().contains(facing)) throw new IllegalArgumentException("Invalid face " + facing);
            states.put("facing", facing.name().toLowerCase(Locale.ROOT));
        }

        private Set<BlockFace> getFaces() {
            String def = material.defaultStates().get("facing");
            // The faces here are a guess: a hopper also gets UP, and a dispenser or dropper loses
            // UP and DOWN, while the server uses each block's own facing values.
            boolean vertical = def != null && (def.equals("up") || def.equals("down") || material == Material.OBSERVER
                    || material == Material.PISTON || material == Material.COMMAND_BLOCK || material == Material.BARREL);
            EnumSet<BlockFace> s = EnumSet.copyOf(Arrays.asList(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST));
            if (vertical) s.addAll(Arrays.asList(BlockFace.UP, BlockFace.DOWN));
            return s;
        }
    }
}
