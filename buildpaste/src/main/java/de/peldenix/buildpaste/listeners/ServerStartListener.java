package de.peldenix.buildpaste.listeners;

import de.peldenix.buildpaste.util.Functions;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerLoadEvent;

public class ServerStartListener implements Listener {

    @EventHandler
    public void onServerLoad(ServerLoadEvent event) {
        // fills the block to item special cases that /construct counts items by
        Functions.setBlockEqualsItemHashmap();
    }
}
