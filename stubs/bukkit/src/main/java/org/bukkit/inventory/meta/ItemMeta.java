// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    void setLore(List<String> lore);
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);
    void addItemFlags(ItemFlag... flags);
    PersistentDataContainer getPersistentDataContainer();
}
