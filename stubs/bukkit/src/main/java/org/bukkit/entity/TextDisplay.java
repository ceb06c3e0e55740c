// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.entity;

import org.bukkit.Color;

public interface TextDisplay extends Display {
    String getText();
    void setText(String text);
    void setDefaultBackground(boolean flag);
    Color getBackgroundColor();
    void setBackgroundColor(Color color);
    void setShadowed(boolean flag);
    void setSeeThrough(boolean flag);
}
