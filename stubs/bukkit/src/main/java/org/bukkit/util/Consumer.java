// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.util;

@Deprecated
public interface Consumer<T> {
    void accept(T t);
}
