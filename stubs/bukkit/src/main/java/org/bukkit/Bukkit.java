// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.structure.StructureManager;
import standin.bukkit.StandInServer;

public final class Bukkit {
    private static StandInServer server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }
    /**
     * Here a later server simply replaces the earlier one, unlike Bukkit, which throws once a
     * server has been set.
     */
    public static void setServer(Server s) { server = (StandInServer) s; }
    public static String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }
    public static Logger getLogger() { return server.getLogger(); }
    public static StructureManager getStructureManager() { return server.structures; }
    public static BukkitScheduler getScheduler() { return server.scheduler; }
    public static PluginManager getPluginManager() { return server; }
    public static UnsafeValues getUnsafe() { return () -> 4189; }
    public static World getWorld(UUID uid) { return server.getWorld(uid); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static java.util.List<World> getWorlds() { return server.getWorlds(); }
    /**
     * Fixed at 10 here, unlike Bukkit, which returns the server's configured view distance.
     */
    public static int getViewDistance() { return 10; }
    public static boolean dispatchCommand(CommandSender sender, String line) { return server.dispatchCommand(sender, line); }
}
