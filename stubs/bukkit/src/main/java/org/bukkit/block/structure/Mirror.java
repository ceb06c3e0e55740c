// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.block.structure;

public enum Mirror { NONE, LEFT_RIGHT, FRONT_BACK }
