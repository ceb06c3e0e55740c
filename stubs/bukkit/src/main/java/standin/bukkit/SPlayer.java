// Stand-in for a Minecraft server: an online player with inventory, look direction and what it is sent.
package standin.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

public final class SPlayer extends SEntity implements Player {
    private final StandInServer server;
    private final String name;
    boolean online = true;
    private final Inv inventory = new Inv();
    private final Set<Entity> shown = new HashSet<>();
    private String actionBar = "";
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = StandInServer.plain(components);
            if (position != ChatMessageType.ACTION_BAR) {
                server.tell(name, text);
            } else if (!text.equals(actionBar)) {
                actionBar = text;
                server.tell(name, "(action bar) " + text);
            }
        }
    };

    SPlayer(StandInServer server, String name, Location at) {
        super(at.getWorld(), at);
        this.server = server;
        this.name = name;
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The last action bar text the player got. */
    public String actionBar() { return actionBar; }
    @Override
    String typeName() { return "player"; }
    @Override
    public String getName() { return name; }
    @Override
    public boolean isOp() { return server.isOp(name); }
    @Override
    public void setOp(boolean op) { server.setOp(name, op); }
    @Override
    public boolean hasPermission(String permission) { return server.hasPermission(this, permission); }
    @Override
    public void sendMessage(String message) { server.tell(name, message); }
    @Override
    public boolean isOnline() { return online; }
    @Override
    public boolean isValid() { return online; }
    @Override
    public Spigot spigot() { return spigot; }
    @Override
    public PlayerInventory getInventory() { return inventory; }
    @Override
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    @Override
    public boolean teleport(Location to) {
        if (!online) return false;
        // No PlayerTeleportEvent is called, so no listener can cancel or change the move; a server
        // calls it before it teleports a player.
        SWorld from = getWorld();
        location = to.clone();
        if (to.getWorld() == null) location.setWorld(from);
        if (getWorld() != from) server.callEvent(new PlayerChangedWorldEvent(this, from));
        return true;
    }

    @Override
    public void remove() {
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) { shown.add(entity); }
    boolean canSee(SEntity entity) { return entity.visibleByDefault || shown.contains(entity); }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double ox, double oy, double oz,
            double extra, T data) {
        spawnParticle(particle, x, y, z, count, ox, oy, oz, extra, data, false);
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double ox, double oy, double oz,
            double extra, T data, boolean force) {
        // Nothing is sent, and only DUST has its data checked, whereas a server checks the data
        // against each particle's own data type and sends the particles.
        if (particle == Particle.DUST && !(data instanceof Particle.DustOptions)) {
            throw new IllegalArgumentException("data should be class org.bukkit.Particle$DustOptions");
        }
    }

    @Override
    public boolean equals(Object o) { return o instanceof SPlayer p && p.uuid.equals(uuid); }
    @Override
    public int hashCode() { return uuid.hashCode(); }
    @Override
    public String toString() { return "SPlayer{" + name + "}"; }

    /** 36 slots, 0-8 the hotbar; the off hand stays empty. */
    final class Inv implements PlayerInventory {
        /**
         * There are only 36 slots here; a server player's inventory also holds four armour slots
         * and the off hand, so getSize and getContents give 41 there.
         */
        private final ItemStack[] items = new ItemStack[36];
        private int held;

        @Override
        public int getSize() { return items.length; }
        @Override
        public ItemStack getItem(int i) { return items[i]; }
        @Override
        public void setItem(int i, ItemStack item) { items[i] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item; }

        @Override
        public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
            HashMap<Integer, ItemStack> left = new HashMap<>();
            for (int n = 0; n < add.length; n++) {
                int amount = add[n].getAmount();
                for (int i = 0; i < items.length && amount > 0; i++) {
                    if (items[i] != null && items[i].isSimilar(add[n])) {
                        int move = Math.min(amount, items[i].getMaxStackSize() - items[i].getAmount());
                        if (move > 0) {
                            items[i].setAmount(items[i].getAmount() + move);
                            amount -= move;
                        }
                    }
                }
                for (int i = 0; i < items.length && amount > 0; i++) {
                    if (items[i] == null) {
                        items[i] = add[n].clone();
                        items[i].setAmount(Math.min(amount, items[i].getMaxStackSize()));
                        amount -= items[i].getAmount();
                    }
                }
                if (amount > 0) {
                    ItemStack rest = add[n].clone();
                    rest.setAmount(amount);
                    left.put(n, rest);
                }
            }
            return left;
        }

        @Override
        public ItemStack[] getContents() { return items.clone(); }
        @Override
        public ItemStack getItemInMainHand() { return items[held] == null ? new ItemStack(Material.AIR, 0) : items[held]; }
        @Override
        public void setItemInMainHand(ItemStack item) { setItem(held, item); }
        @Override
        public int getHeldItemSlot() { return held; }

        @Override
        public void setHeldItemSlot(int slot) {
            if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
            held = slot;
        }
    }
}
