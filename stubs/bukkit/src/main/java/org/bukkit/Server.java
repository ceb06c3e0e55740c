// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

public interface Server {
    Collection<? extends Player> getOnlinePlayers();
    List<World> getWorlds();
    ConsoleCommandSender getConsoleSender();
}
