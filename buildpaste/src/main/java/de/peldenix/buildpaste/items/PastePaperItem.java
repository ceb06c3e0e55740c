package de.peldenix.buildpaste.items;

import de.peldenix.buildpaste.firebase.Firebase;
import de.peldenix.buildpaste.util.Debug;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A paste paper stores its build id in parentheses at the end of its display name.
 */
public class PastePaperItem {

    public static ItemStack GetPastePaper(String buildId) {
        ItemStack pastePaper = new ItemStack(Material.PAPER);
        ItemMeta paperMeta = pastePaper.getItemMeta();
        paperMeta.setDisplayName("(" + buildId + ")");
        pastePaper.setItemMeta(paperMeta);

        return pastePaper;
    }

    public static ItemStack GetPastePaper(String buildname, String buildId) {
        // A null or empty name is looked up from the build id.
        if (buildname == null || buildname.equals(""))
            buildname = Firebase.getBuildName(buildId);

        ItemStack pastePaper = new ItemStack(Material.PAPER);
        ItemMeta paperMeta = pastePaper.getItemMeta();
        paperMeta.setDisplayName(buildname + " " + "(" + buildId + ")");
        pastePaper.setItemMeta(paperMeta);

        return pastePaper;
    }

    /**
     * Returns null for non-paper items, names lacking either parenthesis, or a last "(" after the last ")".
     */
    public static String GetPastePaperBuildId(ItemStack pastePaper) {
        if (!pastePaper.getType().equals(Material.PAPER))
            return null;

        String displayName = pastePaper.getItemMeta().getDisplayName();
        if (!(displayName.contains("(") && displayName.contains(")")))
            return null;

        // Takes the text between the last "(" and the last ")", so a name with its own parentheses
        // still gives the id: "Tower (v2) (abc)" yields "abc". A last "(" after the last ")" gives null.
        if (displayName.lastIndexOf("(") > displayName.lastIndexOf(")"))
            return null;
        String buildId = displayName.substring(displayName.lastIndexOf("(") + 1, displayName.lastIndexOf(")"));
        Debug.Warning(buildId);

        return buildId;
    }

    public static boolean IsPastePaper(ItemStack pastePaper) {
        String buildId = GetPastePaperBuildId(pastePaper);

        return buildId != null;
    }

}
