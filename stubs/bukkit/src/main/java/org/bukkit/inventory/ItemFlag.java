// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.inventory;

public enum ItemFlag { HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE }
