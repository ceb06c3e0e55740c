// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public interface Player extends Entity {
    String getDisplayName();
    Location getEyeLocation();
    PlayerInventory getInventory();
    boolean isOnline();
    void showEntity(Plugin plugin, Entity entity);
    void hideEntity(Plugin plugin, Entity entity);
    boolean canSee(Entity entity);
    void spawnParticle(Particle particle, double x, double y, double z, int count);
    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data);
    <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data, boolean force);
    Spigot spigot();

    class Spigot {
        public void sendMessage(BaseComponent component) {
            sendMessage(ChatMessageType.CHAT, component);
        }

        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.CHAT, components);
        }

        public void sendMessage(ChatMessageType position, BaseComponent component) {
            sendMessage(position, new BaseComponent[] {component});
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
