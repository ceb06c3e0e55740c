// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit;

public enum FluidCollisionMode { NEVER, SOURCE_ONLY, ALWAYS }
