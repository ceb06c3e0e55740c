// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit;

public interface UnsafeValues {
    int getDataVersion();
}
