// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.event.player;

public enum PlayerAnimationType { ARM_SWING, OFF_ARM_SWING }
