// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.block.structure;

public enum StructureRotation { NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90 }
