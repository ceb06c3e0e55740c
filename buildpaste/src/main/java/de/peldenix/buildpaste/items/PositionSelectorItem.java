/*
 * Builds and recognises the Position Selector, a stick marked as special by a byte stored under a
 * plugin-namespaced key in its persistent data container. init must run first so that key is set;
 * the tag is written in PositionSelector and read back in IsPositionSelector. Recognition also
 * falls back to an exact display-name match, so a stick named like the tool still counts when the
 * key is missing or absent from the item.
 */
package de.peldenix.buildpaste.items;

import de.peldenix.buildpaste.util.Compat;

import java.util.Arrays;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public class PositionSelectorItem {

    public static final String NAME = "Position Selector";

    private static NamespacedKey key;

    public static void init(Plugin plugin) {
        key = new NamespacedKey(plugin, "position_selector");
    }

    public static ItemStack PositionSelector() {
        ItemStack item = new ItemStack(Material.STICK);
        ItemMeta meta = item.getItemMeta();

        Compat.styleSpecialItem(meta, NAME);

        meta.setLore(Arrays.asList(
            ChatColor.GRAY + "Select positions for uploading with left/right click or using /pos1 and /pos2",
            "",
            ChatColor.GRAY + "Then type /upload"
        ));

        // The stored byte value is never read; IsPositionSelector only tests whether the key is
        // present.
        meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Does NOT include lore checks.
     * Checks for item meta first, as AIR doesn't have an item meta.
     */
    public static boolean IsPositionSelector(ItemStack checkItem) {
        // Null, non-stick and meta-less items return early, so getItemMeta below is only called on
        // a stick that actually has meta.
        if (checkItem == null || checkItem.getType() != Material.STICK || !checkItem.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = checkItem.getItemMeta();
        // key stays null until init runs, and then only the display-name fallback can match.
        if (key != null && meta.getPersistentDataContainer().has(key, PersistentDataType.BYTE)) {
            return true;
        }
        // fallback: match by display name
        return meta.hasDisplayName() && meta.getDisplayName().equals(NAME);
    }
}
