// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit;

import org.bukkit.enchantments.Enchantment;

public interface Registry<T> extends Iterable<T> {
    Registry<Enchantment> ENCHANTMENT = () -> Enchantment.values().iterator();
}
