// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.NamespacedKey;

public final class Enchantment {
    private static final List<Enchantment> ALL = new ArrayList<>();
    public static final Enchantment LUCK_OF_THE_SEA = new Enchantment("luck_of_the_sea");
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency");
    public static final Enchantment SHARPNESS = new Enchantment("sharpness");
    public static final Enchantment PROTECTION = new Enchantment("protection");
    public static final Enchantment FORTUNE = new Enchantment("fortune");
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch");
    public static final Enchantment MENDING = new Enchantment("mending");

    private final NamespacedKey key;

    private Enchantment(String key) {
        this.key = NamespacedKey.minecraft(key);
        ALL.add(this);
    }

    public NamespacedKey getKey() { return key; }

    public static Enchantment getByKey(NamespacedKey key) {
        for (Enchantment e : ALL) if (e.key.equals(key)) return e;
        return null;
    }

    /**
     * Returns a List copy of the eight constants; Bukkit's values() returns an array.
     */
    public static List<Enchantment> values() { return new ArrayList<>(ALL); }

    @Override
    public String toString() { return key.toString(); }
}
