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

/** The Build Placer item: left-click to load / place the selected build, right-click to rotate the preview. */
public class BuildPlacerItem {

    /**
     * Items of any other material are never treated as a Build Placer, whatever their data says.
     */
    public static final Material MATERIAL = Material.BLAZE_ROD;

    /**
     * Marks an item as a Build Placer. It stays null until init runs, and until then IsBuildPlacer
     * returns false.
     */
    private static NamespacedKey key;
    // holds the build id this item is bound to; absent when nothing is bound
    private static NamespacedKey boundKey;

    /**
     * Must run before GetBuildPlacer or bind, because both use the keys without a null check.
     */
    public static void init(Plugin plugin) {
        key = new NamespacedKey(plugin, "build_placer");
        boundKey = new NamespacedKey(plugin, "bound_build");
    }

    public static ItemStack GetBuildPlacer() {
        ItemStack item = new ItemStack(MATERIAL);
        ItemMeta meta = item.getItemMeta();
        Compat.styleSpecialItem(meta, "Build Placer");
        meta.setLore(Arrays.asList(
                ChatColor.GRAY + "Left click: load / place your selected build",
                ChatColor.GRAY + "Right click: rotate the preview",
                ChatColor.GRAY + "/bindbuild: bind your selected build to this item"));
        // Only the presence of this entry is checked, so the stored value 1 carries no meaning.
        meta.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    public static boolean IsBuildPlacer(ItemStack item) {
        // Null items, empty hands and other materials are rejected before the item meta is read.
        if (item == null || item.getType() != MATERIAL) return false;
        if (!item.hasItemMeta() || key == null) return false;
        return item.getItemMeta().getPersistentDataContainer().has(key, PersistentDataType.BYTE);
    }

    /** Binds a build to this placer item and updates its display name. */
    public static void bind(ItemStack item, String buildId, String buildName) {
        ItemMeta meta = item.getItemMeta();
        // Replaces any id bound earlier. It does not check that the item is a Build Placer.
        meta.getPersistentDataContainer().set(boundKey, PersistentDataType.STRING, buildId);
        meta.setDisplayName(ChatColor.LIGHT_PURPLE + buildName);
        item.setItemMeta(meta);
    }

    /** Returns the build id bound to this item, or null when none is bound or it is not a Build Placer. */
    public static String getBoundBuild(ItemStack item) {
        // Returns null before init as well, so callers need not check whether the plugin has
        // started.
        if (!IsBuildPlacer(item) || boundKey == null) return null;
        return item.getItemMeta().getPersistentDataContainer().get(boundKey, PersistentDataType.STRING);
    }
}
