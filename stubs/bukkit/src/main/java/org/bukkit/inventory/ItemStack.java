// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.bukkit.SItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private SItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }
    public ItemMeta getItemMeta() { return type.isAir() ? null : meta == null ? new SItemMeta() : meta.clone(); }

    /**
     * Always returns true; Bukkit returns false when the meta does not suit the item type.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : ((SItemMeta) itemMeta).clone();
        return true;
    }

    public boolean isSimilar(ItemStack o) {
        return o != null && o.type == type && Objects.equals(hasItemMeta() ? meta : null, o.hasItemMeta() ? o.meta : null);
    }

    @Override
    public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta == null ? null : meta.clone();
        return c;
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }
    @Override
    public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }
    @Override
    public String toString() {
        // Bukkit formats this as ItemStack{TYPE x amount}.
        return "minecraft:" + type.name().toLowerCase() + " x" + amount + (hasItemMeta() ? " " + meta : "");
    }
}
