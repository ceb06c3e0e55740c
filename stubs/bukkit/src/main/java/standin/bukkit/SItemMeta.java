// Stand-in for a Minecraft server: item meta with its persistent data.
package standin.bukkit;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class SItemMeta implements ItemMeta {
    private String name;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Data data = new Data();

    public boolean isEmpty() { return name == null && lore == null && enchants.isEmpty() && flags.isEmpty() && data.isEmpty(); }
    @Override
    public boolean hasDisplayName() { return name != null; }
    @Override
    public String getDisplayName() { return name == null ? "" : name; }
    @Override
    public void setDisplayName(String name) { this.name = name == null || name.isEmpty() ? null : name; }
    @Override
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // Any level is stored here; Bukkit stores a level outside the enchantment's start and max
        // levels only when ignoreLevelRestriction is true, and otherwise returns false.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override
    public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
    @Override
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public SItemMeta clone() {
        SItemMeta c = new SItemMeta();
        c.name = name;
        c.lore = lore == null ? null : new ArrayList<>(lore);
        c.enchants = new LinkedHashMap<>(enchants);
        c.flags = EnumSet.noneOf(ItemFlag.class);
        c.flags.addAll(flags);
        c.data.values.putAll(data.values);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SItemMeta m && Objects.equals(name, m.name) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && flags.equals(m.flags) && data.values.equals(m.data.values);
    }

    @Override
    public int hashCode() { return Objects.hash(name, lore, enchants, flags, data.values); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        if (name != null) sb.append("name=\"").append(ChatColor.stripColor(name)).append("\" ");
        if (lore != null) sb.append("lore=").append(lore.size()).append(" lines ");
        if (!enchants.isEmpty()) sb.append("enchants=").append(enchants).append(' ');
        if (!flags.isEmpty()) sb.append("flags=").append(flags).append(' ');
        if (!data.isEmpty()) sb.append("data=").append(data.values).append(' ');
        return sb.toString().trim() + "}";
    }

    static final class Data implements PersistentDataContainer {
        final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            if (!type.getComplexType().isInstance(value)) throw new IllegalArgumentException("Value does not fit " + type);
            values.put(key, value);
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            return type.getComplexType().isInstance(values.get(key));
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object v = values.get(key);
            if (v == null) return null;
            if (!type.getComplexType().isInstance(v)) throw new IllegalArgumentException("The found tag does not fit " + type);
            return type.getComplexType().cast(v);
        }

        boolean isEmpty() { return values.isEmpty(); }
    }
}
