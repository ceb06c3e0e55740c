/*
 * Checks the chat message from Functions.pastedMessage against the replaced-block record that
 * Variables.SetBuildIncompatibleBlocks stores per UUID. The text gives the pasted count and, when
 * blocks were replaced, their count. The hover on its first extra part lists the entries as "Nx
 * from -> to", with a last line for the uncounted rest.
 */
package de.peldenix.buildpaste.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.junit.jupiter.api.Test;

class PastedMessageTest {

    private static final String UUID = "00000000-0000-0000-0000-0000000000aa";

    /**
     * Colour codes are stripped so only the wording is compared.
     */
    private static String hover(TextComponent message) {
        BaseComponent note = message.getExtra().get(0);
        return ChatColor.stripColor(String.valueOf(((Text) note.getHoverEvent().getContents().get(0)).getValue()));
    }

    @Test
    void replacedBlocksAreNotedWithExamplesAndTheRestCounted() {
        // Ten replaced blocks, recorded as one entry with a count, one entry without commas and
        // one with "?" as its count.
        Variables.SetBuildIncompatibleBlocks(UUID, 10,
                List.of("pale_oak_planks,oak_planks,4", "broken", "mod:gear,stone,?"));
        TextComponent message = Functions.pastedMessage(UUID, 60);
        assertEquals("60 blocks pasted successfully (10 incompatible blocks replaced with similar ones)",
                message.toPlainText());
        String hover = hover(message);
        // The entry without commas is left out, and the rest is 10 - 4 = 6 because the "?" count
        // adds nothing.
        assertEquals("4x pale_oak_planks -> oak_planks\n?x mod:gear -> stone\nAnd 6 more blocks...", hover);

        Variables.SetBuildIncompatibleBlocks(UUID, 8, List.of("a,b,4", "c,d,3"));
        // 8 - 4 - 3 leaves 1 block for the rest line.
        assertTrue(hover(Functions.pastedMessage(UUID, 8)).endsWith("And 1 more blocks..."));
        Variables.SetBuildIncompatibleBlocks(UUID, 7, List.of("a,b,4", "c,d,3"));
        // 7 - 4 - 3 leaves 0, so no rest line is added.
        assertFalse(hover(Functions.pastedMessage(UUID, 8)).contains("more blocks"));
    }

    @Test
    void withoutReplacedBlocksOnlyTheCountIsSent() {
        // A count of 0 gives the bare text even though an entry is recorded.
        Variables.SetBuildIncompatibleBlocks(UUID, 0, List.of("a,b,4"));
        TextComponent message = Functions.pastedMessage(UUID, 12);
        assertEquals("12 blocks pasted successfully", message.toPlainText());
        assertNull(message.getHoverEvent());
        // A positive count with no entries also gives the bare text.
        Variables.SetBuildIncompatibleBlocks(UUID, 3, List.of());
        assertEquals("12 blocks pasted successfully", Functions.pastedMessage(UUID, 12).toPlainText());
    }
}
