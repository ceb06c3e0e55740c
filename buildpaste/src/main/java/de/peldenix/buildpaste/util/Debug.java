package de.peldenix.buildpaste.util;

import java.util.Collection;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * A class used to print messages in a debugging environment
 */
public class Debug {

    /**
     * Whether the message should be printed
     */
    public static boolean showLog = false;

    /**
     * Logs a message to all players
     * @param str The message to send
     */
    public static void Log(String str) {
        // Off by default; the flag is static and public, so one switch affects every caller.
        if (!showLog) return;
        // Every online player receives the message, not only operators.
        final Collection<? extends Player> all = Bukkit.getServer().getOnlinePlayers();

        for (final Player pl : all) {
            pl.sendMessage(ChatColor.GRAY + str);
        }
    }

    /**
     * Sends a warning message to all players
     * @param str The message to send
     */
    public static void Warning(String str) {
        // Same as Log but in red, and muted by the same flag.
        if (!showLog) return;
        final Collection<? extends Player> all = Bukkit.getServer().getOnlinePlayers();

        for (final Player pl : all) {
            pl.sendMessage(ChatColor.RED + str);
        }
    }
}
