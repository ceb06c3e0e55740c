// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    boolean hasEnchants();
    Map<Enchantment, Integer> getEnchants();
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
    void addItemFlags(ItemFlag... flags);
    Set<ItemFlag> getItemFlags();
    boolean hasItemFlag(ItemFlag flag);
    PersistentDataContainer getPersistentDataContainer();
    ItemMeta clone();
}
