// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.entity;

import org.bukkit.Color;

public interface TextDisplay extends Display {
    void setText(String text);
    void setDefaultBackground(boolean flag);
    void setBackgroundColor(Color color);
    void setShadowed(boolean flag);
    void setSeeThrough(boolean flag);
}
