// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public interface Player extends Entity {
    Location getEyeLocation();
    PlayerInventory getInventory();
    boolean isOnline();
    void showEntity(Plugin plugin, Entity entity);
    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data);
    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data, boolean force);
    Spigot spigot();

    abstract class Spigot {
        /**
         * Sends at the CHAT position here; Bukkit's own Spigot class throws
         * UnsupportedOperationException and leaves sending to the server.
         */
        public void sendMessage(BaseComponent component) {
            sendMessage(ChatMessageType.CHAT, component);
        }

        public void sendMessage(ChatMessageType position, BaseComponent component) {
            sendMessage(position, new BaseComponent[] {component});
        }

        public abstract void sendMessage(ChatMessageType position, BaseComponent... components);
    }
}
