// Stand-in for a Minecraft server: entities (display entities keep their settings; players build on this).
package standin.bukkit;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class SEntity implements Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    final int id = IDS.incrementAndGet();
    UUID uuid = UUID.randomUUID();
    Location location;
    boolean valid = true, glowing, visibleByDefault = true;
    final Set<String> tags = new LinkedHashSet<>();

    SEntity(World world, Location location) {
        this.location = location.clone();
        this.location.setWorld(world);
    }

    String typeName() { return "entity"; }
    String details() { return ""; }
    @Override
    public UUID getUniqueId() { return uuid; }
    @Override
    public Location getLocation() { return location.clone(); }
    @Override
    public SWorld getWorld() { return (SWorld) location.getWorld(); }

    @Override
    public boolean teleport(Location to) {
        if (!valid) return false;
        SWorld from = getWorld();
        from.entities.remove(this);
        location = to.clone();
        if (to.getWorld() == null) location.setWorld(from);
        getWorld().entities.add(this);
        return true;
    }

    @Override
    public void remove() {
        valid = false;
        getWorld().entities.remove(this);
    }

    @Override
    public boolean isValid() { return valid; }
    @Override
    public Set<String> getScoreboardTags() { return tags; }
    @Override
    public boolean addScoreboardTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    /**
     * These four setters do nothing, so persistence, invulnerability, silence and gravity are not
     * kept, while a Bukkit entity stores each flag.
     */
    @Override
    public void setPersistent(boolean persistent) {
    }
    @Override
    public void setInvulnerable(boolean flag) {
    }
    @Override
    public void setSilent(boolean flag) {
    }
    @Override
    public void setGravity(boolean gravity) {
    }
    @Override
    public void setGlowing(boolean flag) { glowing = flag; }
    @Override
    public void setVisibleByDefault(boolean visible) { visibleByDefault = visible; }
    @Override
    public String getName() { return typeName(); }
    @Override
    public void sendMessage(String message) {
    }
    @Override
    public boolean isOp() { return false; }
    @Override
    public void setOp(boolean op) {
    }
    @Override
    public boolean hasPermission(String permission) { return isOp(); }

    /** One line for the console's "entities". */
    String describe() {
        Location l = location;
        StringBuilder sb = new StringBuilder("#" + id + " " + typeName() + " " + getWorld().getName() + " "
                + fmt(l.getX()) + " " + fmt(l.getY()) + " " + fmt(l.getZ()) + details());
        if (!tags.isEmpty()) sb.append(" tags=").append(tags);
        if (!visibleByDefault) sb.append(" shown-to=").append(getWorld().server.viewers(this));
        return sb.toString();
    }

    static String fmt(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.format(java.util.Locale.ROOT, "%.2f", d);
    }

    static class SDisplay extends SEntity implements Display {
        Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());

        SDisplay(World world, Location location) {
            super(world, location);
        }

        @Override
        String details() {
            Vector3f t = transformation.getTranslation(), s = transformation.getScale();
            return " at=" + fmt(t.x) + "," + fmt(t.y) + "," + fmt(t.z) + " scale=" + fmt(s.x) + "," + fmt(s.y) + "," + fmt(s.z)
                    + (glowing ? " glowing" : "");
        }

        @Override
        public void setTransformation(Transformation t) { transformation = t; }

        @Override
        public void setTeleportDuration(int duration) {
            if (duration < 0 || duration > 59) throw new IllegalArgumentException("duration must be 0-59");
        }

        /**
         * View range, shadow strength, billboard, glow colour and brightness are thrown away here,
         * though a Bukkit display keeps them.
         */
        @Override
        public void setViewRange(float range) {
        }
        @Override
        public void setShadowStrength(float strength) {
        }
        @Override
        public void setBillboard(Billboard b) {
        }
        @Override
        public void setGlowColorOverride(Color c) {
        }
        @Override
        public void setBrightness(Brightness b) {
        }
    }

    static final class SBlockDisplay extends SDisplay implements BlockDisplay {
        private BlockData block = Material.AIR.createBlockData();

        SBlockDisplay(World world, Location location) {
            super(world, location);
        }

        @Override
        String typeName() { return "block_display"; }
        @Override
        String details() { return " block=" + block.getAsString() + super.details(); }
        @Override
        public void setBlock(BlockData b) { block = b.clone(); }
    }

    static final class STextDisplay extends SDisplay implements TextDisplay {
        private String text;
        private Color background;

        STextDisplay(World world, Location location) {
            super(world, location);
        }

        @Override
        String typeName() { return "text_display"; }
        @Override
        String details() { return " text=\"" + text + "\"" + (background == null ? "" : " background=" + background) + super.details(); }
        @Override
        public void setText(String t) { text = t; }
        /**
         * Here the default-background, shadow and see-through flags are ignored, unlike on a
         * Bukkit text display.
         */
        @Override
        public void setDefaultBackground(boolean flag) {
        }
        @Override
        public void setBackgroundColor(Color c) { background = c; }
        @Override
        public void setShadowed(boolean flag) {
        }
        @Override
        public void setSeeThrough(boolean flag) {
        }
    }
}
