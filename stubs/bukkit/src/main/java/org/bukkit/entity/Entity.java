// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    void remove();
    boolean isValid();
    Set<String> getScoreboardTags();
    boolean addScoreboardTag(String tag);
    void setPersistent(boolean persistent);
    void setInvulnerable(boolean flag);
    void setSilent(boolean flag);
    void setGravity(boolean gravity);
    void setGlowing(boolean flag);
    void setVisibleByDefault(boolean visible);
}
