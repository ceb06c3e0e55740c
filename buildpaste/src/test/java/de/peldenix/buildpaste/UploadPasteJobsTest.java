/*
 * Covers uploading a selection to the site, pasting by ID or by the selected build, undoing a
 * paste, /construct, /setbuild and loading builds in an old format. Tests place blocks with
 * console commands, run player commands, and read the results back by listing regions or
 * inventories or by querying the site. Some builds are written straight to the site with
 * Firebase.sendStructureData. That call returns an ID the paste commands can load, so a test
 * controls the block IDs, state data and block entity data exactly. Up has an account but stays
 * unlinked; Pa, Un and Co are linked; Nobody has no account at all.
 */
package de.peldenix.buildpaste;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.google.gson.JsonObject;

import de.peldenix.buildpaste.firebase.Firebase;
import de.peldenix.buildpaste.util.Functions;
import de.peldenix.buildpaste.util.Variables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 5-9 and 20: upload, paste, undo, construct, copy to the account, old builds. */
class UploadPasteJobsTest extends JobTestBase {

    static final String HUT = "qRi3mpfl4inn4juICRJO";
    static final String SIGNPOST = "p8LQhxa0lO7CxjafflKL";

    @BeforeAll
    static void start() throws Exception {
        boot("Up", "Pa", "Un", "Co");
        run("join Up op", "join Pa op", "join Un op", "join Co op", "join Nobody op",
                "Pa /connectaccounts", "Un /connectaccounts", "Co /connectaccounts");
    }

    @Test
    void job5_uploadSendsBlocksStatesAndBlockEntityDataAndRefusesBadSelections() throws Exception {
        // A chest holding one stack and an east-facing stair give the upload block entity data and
        // block state to carry.
        String out = run("setblock 100 64 100 minecraft:chest{Items:[{Slot:0b,id:\"minecraft:stone\",count:5}]}",
                "setblock 101 64 100 minecraft:oak_stairs[facing=east]",
                "tp Up 100 64 100", "Up /pos1", "tp Up 101 64 100", "Up /pos2", "Up /upload my hut");
        has(out, "[Up] Your upload was successful!", "[Publish{OPEN_URL " + site.url() + "/upload?build=",
                "{RUN_COMMAND /sharebuild ");
        // The site keeps the upload's name, the 2x1x1 size spanned by x 100 to 101, the stair
        // state and the chest's item count.
        has(get("/api/builds/" + uploadedId(out)), "\"name\":\"my hut\"", "\"size\":[2,1,1]", "[facing=", "count:5");

        // The successful upload cleared both corners, so setting Pos1 alone leaves Pos2 missing.
        has(run("Up /pos1", "Up /upload"), "[Up] Pos2 isn't selected");
        // Both corners now sit at 101 64 100, which is refused as a single spot.
        has(run("Up /pos2", "Up /upload"), "[Up] Both positions are on the same spot. That's illegal!");
        // Pos2 is set in world other while Pos1 stays in the main world.
        has(run("Up world other", "Up /pos2", "Up /upload"), "[Up] Both positions have to be in the same world");
        // Pos1 is moved into other as well, so only the unload can explain the next refusal.
        run("Up /pos1");
        server.unloadWorld("other");
        has(run("Up /upload"), "[Up] The world of your selection is not loaded anymore");
        // The plugin is pointed at a site address that gives no answer, and the finally block
        // restores the real one for later tests.
        String url = Variables.url;
        Variables.url = "http://127.0.0.1:1";
        try {
            // With the site unreachable, this upload is answered with the too-many-blocks message.
            has(run("Up /pos1", "tp Up 101 64 100", "Up /pos2", "Up /upload"), "[Up] You selected too many blocks");
        } finally {
            Variables.url = url;
        }
    }

    @Test
    void job6_pasteByIdOrTheSelectedBuildWithItsDataAndRefusals() throws Exception {
        // Yaw 180 faces north, so the paste lands in the region north of the player that is listed
        // next.
        has(run("tp Pa 300 64 300 180 0", "Pa /paste " + HUT), "[Pa] Loading the build...", "[Pa] 27 blocks pasted successfully");
        has(run("show 295 64 294 305 66 300"), "minecraft:oak_stairs[facing=", "minecraft:chest[facing=south,",
                "id:\"minecraft:oak_sign\"");
        // Without an ID, /paste uses the build chosen by /setbuild; the sign's text is expected to
        // contain BuildPaste.
        has(run("Pa /setbuild " + SIGNPOST, "tp Pa 320 64 300 180 0", "Pa /paste"), "[Pa] 27 blocks pasted successfully");
        has(run("show 315 64 294 325 66 300"), "minecraft:oak_sign[", "BuildPaste");
        // The refusal offers a suggested /paste command with the signpost ID filled in.
        has(run("Nobody /paste"), "[Nobody] Accounts not connected or other issue", "{SUGGEST_COMMAND /paste " + SIGNPOST + "}");

        // a paste of more than one tick's blocks is still running when the message comes
        List<Object> stone = new ArrayList<>(Collections.nCopies(22500, Functions.getBlockIdByName("stone")));
        // 22500 stone blocks fill a 150x1x150 footprint (150*150 = 22500), with every state entry
        // null and no block entity data.
        String big = Firebase.sendStructureData(uuid("Pa"), stone, Arrays.asList(new String[22500]), "{}",
                List.of(150, 1, 150), "north", "big");
        server.run("Pa /paste " + big);
        String seen = "";
        // Ticks one at a time, up to 5000 times, until the success message shows up.
        for (int i = 0; i < 5000 && !seen.contains("pasted successfully"); i++) {
            server.tick(1);
            Thread.sleep(1);
            seen += server.takeOutput();
        }
        // The paste is still running after its message, so a second paste is refused.
        server.run("Pa /paste " + big);
        has(String.join("\n", server.takeOutput()), "[Pa] Your last paste is still being placed");
        // Settle lets the big paste finish before other tests run.
        server.settle();
    }

    @Test
    void job7_undoPutsBackTheBlocksWithTheirDataOnlyInTheirWorld() {
        // Nobody has never pasted, so there is nothing to undo.
        has(run("Nobody /undopaste"), "[Nobody] You can't undo what hasn't been done");
        String area = "show 395 63 393 405 67 401";
        // Dirt and a chest with items go down first, so undo must restore block entity data as
        // well as blocks.
        run("fill 395 64 393 405 66 399 minecraft:dirt",
                "setblock 402 64 399 minecraft:chest[facing=east]{Items:[{Slot:3b,id:\"minecraft:stone\",count:7}]}");
        String before = run(area);
        has(run("tp Un 400 64 400 180 0", "Un /paste " + HUT), "27 blocks pasted successfully");
        assertNotEquals(before, run(area));
        has(run("Un /undopaste"), "[Un] The last paste was undone");
        // After undo, the listing matches the one taken before, chest contents included.
        assertEquals(before, run(area));
        // After a second paste, the player moves to the nether, and undo is refused because the
        // paste lies in another world.
        has(run("Un /paste " + HUT, "Un world nether", "Un /undopaste"), "[Un] Your last build was pasted in another dimension");
    }

    @Test
    void job8_constructPlacesOnlyWhatTheItemsCoverAndTakesThem() {
        // Uploads three oak planks in a row and takes the build ID from the Copy button.
        String id = uploadedId(run("fill 600 64 600 602 64 600 minecraft:oak_planks", "tp Co 600 64 600",
                "Co /pos1", "tp Co 602 64 600", "Co /pos2", "Co /upload"));
        // one plank is already in place: it takes no item, the one plank given goes to the next spot
        has(run("setblock 617 64 620 minecraft:oak_planks", "give Co minecraft:oak_planks 1", "give Co minecraft:dirt 1",
                "tp Co 620 64 620", "Co /construct " + id), "[Co] 3 blocks pasted successfully", "Removed 1 item(s)");
        // Two planks: the one set beforehand and the one placed from the single given plank; the
        // third spot stays empty.
        assertEquals(2, run("show 610 64 610 630 64 630").split("oak_planks", -1).length - 1);
        String inventory = run("inventory Co");
        has(inventory, "minecraft:dirt x1");
        // The given plank was used up, while the dirt, which is not part of the build, stays.
        assertEquals(-1, inventory.indexOf("oak_planks"), inventory);
    }

    @Test
    void job9_setbuildStoresTheAccountsSelectedBuild() throws Exception {
        has(run("Co /setbuild " + HUT), "[Co] Build copied");
        // The site now reports the hut as Co's selected build.
        assertEquals(HUT, get("/api/selected?uuid=" + uuid("Co")));
        // Nobody has no account, so nothing is stored.
        has(run("Nobody /setbuild " + HUT), "[Nobody] Accounts not connected");
    }

    @Test
    void job20_oldBlockDataIsUpgradedAndUnknownBlocksReplacedAndReported() throws Exception {
        // Block entity data keyed by block index in an older form: a sign with Text1 to Text4
        // lines at index 1, and a chest whose items use Count and include an unknown item at index
        // 2.
        JsonObject nbt = new JsonObject();
        nbt.addProperty("1", "{Text1:'{\"text\":\"old words\"}',Text2:'\"\"',Text3:'\"\"',Text4:'\"\"',x:1,y:2,z:3}");
        nbt.addProperty("2", "{Items:[{Slot:0b,id:\"minecraft:stone\",Count:3b},{Slot:1b,id:\"mymod:gear\",Count:1b}]}");
        // pale_oak_planks is given as a quoted name and the other two by ID; the sign's state uses
        // rotation and waterlogged.
        String id = Firebase.sendStructureData(uuid("Un"), List.of("\"pale_oak_planks\"", Functions.getBlockIdByName("oak_sign"),
                Functions.getBlockIdByName("chest")), Arrays.asList(null, "\"[rotation=0,waterlogged=false]\"", null),
                nbt.toString(), List.of(3, 1, 1), "north", "old");
        // The planks are the one incompatible block, and they come out as oak planks.
        has(run("tp Un 700 64 700 180 0", "Un /paste " + id),
                "[Un] 3 blocks pasted successfully (1 incompatible blocks replaced with similar ones)");
        String out = run("show 695 64 695 705 64 705");
        // The sign's text survives the upgrade, and the stone stack is kept while the unknown item
        // is dropped.
        has(out, "minecraft:oak_planks", "minecraft:oak_sign[", "old words", "id:\"minecraft:stone\"");
        assertFalse(out.contains("mymod:gear"), out);
    }
}
