/*
 * Drives the plugin through console lines on a test server that talks to a site holding accounts
 * for two of the names. It checks sharing builds, account linking, the help banner, tab
 * completion, player data expiry, startup registration and paste paper items. The static setup
 * clears the block/item map before boot, so the startup test can see startup fill it again. It
 * then joins three players: two with site accounts and one without. All tests share this server
 * and its players, so state such as a selected build carries from one test to the next within the
 * class.
 */
package de.peldenix.buildpaste;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.peldenix.buildpaste.items.PastePaperItem;
import de.peldenix.buildpaste.util.Functions;
import de.peldenix.buildpaste.util.Variables;

import org.bukkit.Material;
import org.bukkit.command.PluginCommand;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 10-12, 17-19 and 21: sharing, accounts, help, tab completion, player data, start, paste paper. */
class AccountJobsTest extends JobTestBase {

    /**
     * ID of the example hut build on the site; pasting it places 27 blocks.
     */
    static final String HUT = "qRi3mpfl4inn4juICRJO";

    @BeforeAll
    static void start() throws Exception {
        // The map is static, so a class run earlier in the same JVM could leave it filled;
        // clearing it lets job19's non-empty check show that this boot filled it.
        Functions.blockEqualsItemHashmap.clear();
        boot("Ac", "Sh");
        // Ac and Sh have site accounts and op; Other has neither, which is why its
        // /connectaccounts fails in job11.
        run("join Ac op", "join Sh op", "join Other");
    }

    @Test
    void job19_startRegistersEveryCommandListenerKeyAndThePlacerLoop() {
        has(String.join("\n", boot), "[BuildPaste] INFO Enabling BuildPaste v1.0", "Previews are drawn with display entities");
        Plugin plugin = server.getPlugin("BuildPaste");
        // Every command in the plugin description needs both an executor and a tab completer; the
        // command name is the failure message.
        for (String name : plugin.getDescription().getCommands().keySet()) {
            PluginCommand command = server.getPluginCommand(plugin, name);
            assertNotNull(command.getExecutor(), name);
            assertNotNull(command.getTabCompleter(), name);
        }
        assertFalse(Functions.blockEqualsItemHashmap.isEmpty(), "ServerLoadEvent listener");
        has(run("Ac /selector", "inventory Ac"), "buildpaste:position_selector=1");
        run("Ac /buildplacer", "Ac slot 1");
        // Selecting slot 1 and then ticking twice gives the placer loop a run while the placer is
        // held, so it can write its action-bar prompt.
        server.tick(2);
        has(server.player("Ac").actionBar(), "Build Placer: left click to load");
    }

    @Test
    void job17_tabCompletionOfPasteAndBuildpaste() {
        // The trailing space asks for completions of the first argument.
        has(run("Ac tab /paste "), "[Ac] (tab) dontplaceair");
        has(run("Ac tab /buildpaste "), "[Ac] (tab) allowall, disallowall, pastePermission");
    }

    @Test
    void job10_sharebuildTellsEveryOnlinePlayerWithButtons() {
        // Both buttons of a share carry the build ID: one pastes the build and the other copies it
        // to the clicker's account.
        String buttons = "[Paste{RUN_COMMAND /paste " + HUT + "}] [Copy{RUN_COMMAND /setbuild " + HUT + "}]";
        String out = run("Sh /sharebuild " + HUT);
        has(out, "[Sh] Sh shared a build!", "[Other] Sh shared a build!", "[Other] " + buttons);
        // Without an argument, /sharebuild shares the build chosen with /setbuild, so the same
        // buttons reach Other.
        has(run("Sh /connectaccounts", "Sh /setbuild " + HUT, "Sh /sharebuild"), "[Other] " + buttons);
    }

    @Test
    void job11_connectaccountsLinksThePlayerToTheAccountOfTheirName() throws Exception {
        has(run("Other /connectaccounts"), "[Other] Your email wasn't found in combination with your minecraft name :(");
        has(run("Ac /connectaccounts wrong@example.com"), "[Ac] Your email wasn't found");
        // An unlinked UUID gets a 404 from the site, and get returns that status as text.
        assertEquals("404", get("/api/selected?uuid=" + uuid("Ac")));
        has(run("Ac /connectaccounts ac@example.com"), "[Ac] Accounts connected successfully");
        // Once linked, the site answers 200 with an empty body because no build is selected yet.
        assertEquals("", get("/api/selected?uuid=" + uuid("Ac")));
    }

    @Test
    void job12_theBannerOffersAnExampleThatPastes() {
        String out = run("Ac /buildpaste");
        has(out, "[Ac] Buildpaste is a plugin", "Paste an Example{RUN_COMMAND /paste " + HUT + "}",
                "Get Build Placer{RUN_COMMAND /buildplacer}");
        has(run("tp Ac 50 64 50", "Ac /paste " + HUT), "[Ac] 27 blocks pasted successfully");
    }

    @Test
    void job18_playerDataLastsAnHourAfterQuitAndARejoinKeepsIt() {
        run("join Dat op");
        String uuid = uuid("Dat");
        assertEquals("Dat", Variables.GetMcname(uuid));
        run("Dat /pos1", "quit Dat");
        server.tick(1000);
        // Pos1 survives the quit and the 1000 ticks, so the rejoined player's /upload only
        // complains about Pos2.
        has(run("join Dat op", "Dat /upload"), "[Dat] Pos2 isn't selected");
        run("quit Dat");
        // Measured from the second quit: after 71990 ticks the name is still stored, and after 20
        // more (72010 in all) it and Pos1 are gone, so the limit lies between them.
        server.tick(71990);
        assertEquals("Dat", Variables.GetMcname(uuid));
        server.tick(20);
        assertNull(Variables.GetMcname(uuid));
        assertNull(Variables.GetPos1(uuid));
    }

    @Test
    void job21_pastePaperCarriesNameAndIdAndGivesTheIdBack() {
        // The display name is built as "name (id)", and the ID is read back from it.
        ItemStack paper = PastePaperItem.GetPastePaper("Tower (v2)", "abc");
        assertEquals(Material.PAPER, paper.getType());
        assertEquals("Tower (v2) (abc)", paper.getItemMeta().getDisplayName());
        assertEquals("abc", PastePaperItem.GetPastePaperBuildId(paper));
        ItemMeta meta = paper.getItemMeta();
        meta.setDisplayName("Tower) (abc");
        paper.setItemMeta(meta);
        // The name no longer ends in "(abc)", so no ID can be read and null comes back.
        assertNull(PastePaperItem.GetPastePaperBuildId(paper));
        // With a null name and HUT as the ID, the paper is named Example Hut.
        assertEquals("Example Hut (" + HUT + ")", PastePaperItem.GetPastePaper(null, HUT).getItemMeta().getDisplayName());
    }
}
