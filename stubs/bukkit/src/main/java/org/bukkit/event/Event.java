// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
