package de.peldenix.buildpaste.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.peldenix.buildpaste.util.Functions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.structure.Structure;

/**
 * Repairs and upgrades the SNBT block data a build carries, so builds saved on older game
 * versions paste correctly on this server.
 *
 * <p>Blocks carry a data version stamp once upgraded; for unstamped blocks the version is
 * guessed from their content. Mod-only content is dropped, blocks older than this server are
 * prepared and then converted in groups sharing a data version by running them through the
 * server's data fixers as blocks of a structure.
 */
public final class BlockDataUpgrade {

    /** The flattening. */
    private static final int FLATTENING = 1451;
    /** Sign text moved to front_text and back_text. */
    private static final int SIGN_SIDES = 3439;
    /** Item stacks moved to components; banner Patterns became patterns. */
    private static final int ITEM_COMPONENTS = 3818;
    /** Text components stored as NBT instead of JSON strings. */
    private static final int NBT_TEXT = 4290;
    /** Tooltip display replaced the per-component tooltip fields. */
    private static final int TOOLTIP_DISPLAY = 4307;

    /** Data versions of Minecraft releases, used to guess the version of unstamped data. */
    private static final int[] RELEASES = {1343, 1519, 1631, 1952, 1976, 2225, 2230, 2566, 2586,
            2724, 2730, 2860, 2975, 3105, 3120, 3218, 3337, 3463, 3465, 3578, 3698, 3700, 3837,
            3839, 3953, 3955, 4080, 4082, 4189};

    /** Quoted text component keys followed by a colon, as written in text stored as SNBT compounds. */
    private static final Pattern REWRITTEN_TEXT = Pattern.compile(
            "'(text|translate|extra|color|bold|italic|underlined|strikethrough|obfuscated|"
            + "clickEvent|hoverEvent|insertion|font|keybind|score|selector|with)'\\s*:");

    /** Fields holding a text component or a list of them. */
    private static final Set<String> TEXT_FIELDS = new HashSet<>(Arrays.asList("CustomName", "Name", "Lore",
            "LastOutput", "Text1", "Text2", "Text3", "Text4", "FilteredText1", "FilteredText2",
            "FilteredText3", "FilteredText4", "messages", "filtered_messages", "pages",
            "raw", "filtered", "minecraft:custom_name", "minecraft:item_name", "minecraft:lore"));
    /**
     * Keys whose presence marks a compound as a text component; isText checks for any one of them.
     */
    private static final Set<String> TEXT_KEYS =
            new HashSet<>(Arrays.asList("text", "translate", "extra", "score", "selector", "keybind", "nbt"));
    /** Text formatting flags that are booleans in JSON. */
    private static final Set<String> TEXT_FLAGS =
            new HashSet<>(Arrays.asList("bold", "italic", "underlined", "strikethrough", "obfuscated", "interpret"));
    /**
     * Pattern codes a legacy Patterns layer may carry; dropModPatterns removes layers with any
     * other code.
     */
    private static final Set<String> BANNER_PATTERNS = new HashSet<>(Arrays.asList("b", "bl", "br", "tl", "tr",
            "bs", "ts", "ls", "rs", "cs", "ms", "drs", "dls", "ss", "cr", "sc", "bt", "tt",
            "bts", "tts", "ld", "rd", "lud", "rud", "mc", "mr", "vh", "hh", "vhr", "hhb", "bo",
            "cbo", "gra", "gru", "bri", "glb", "cre", "sku", "flo", "moj", "pig"));

    /**
     * Empty until init runs, so before that every non-minecraft namespaced item or enchantment id
     * counts as mod content and is dropped.
     */
    private static volatile Set<String> knownItems = Collections.emptySet();
    private static volatile Set<String> knownEnchantments = Collections.emptySet();

    private BlockDataUpgrade() {
        // Utility class
    }

    /**
     * Caches the keys of the items and enchantments this server knows.
     */
    public static void init() {
        Set<String> items = new HashSet<>();
        for (Material material : Material.values()) {
            if (!material.isLegacy() && material.isItem()) {
                items.add(material.getKey().toString());
            }
        }
        Set<String> enchantments = new HashSet<>();
        for (Enchantment enchantment : Registry.ENCHANTMENT) {
            enchantments.add(enchantment.getKey().toString());
        }
        // Each set is filled first and then published whole, so a reader on another thread never
        // sees a partly filled set.
        knownItems = items;
        knownEnchantments = enchantments;
    }

    private static final class Entry {
        final String key;
        final String snbt;
        final Map<String, Object> tag;
        /** The data version the data is saved for; -1 until known. */
        int version = -1;
        /** Whether the data differs from the original SNBT and thus must be written back. */
        boolean changed;
        /** Whether the repair step (stamp removal, id, text fix) has run. */
        boolean prepared;
        /** The fully upgraded SNBT, once converted. */
        String upgraded;

        Entry(String key, String snbt, Map<String, Object> tag) {
            this.key = key;
            this.snbt = snbt;
            this.tag = tag;
        }
    }

    /**
     * Upgrades the SNBT values in the build data in place.
     *
     * @param nbt the build's NBT map (block index -&gt; SNBT string)
     * @param blockIds the block id palette of the build, may be null
     * @return the number of blocks that were upgraded to this server's data version
     */
    public static int upgrade(final JsonObject nbt, final List<Object> blockIds) {
        if (nbt == null || nbt.size() == 0) {
            return 0;
        }
        final int current = Bukkit.getUnsafe().getDataVersion();

        final List<Entry> entries = new ArrayList<>();
        final Range range = new Range();
        for (Map.Entry<String, JsonElement> element : nbt.entrySet()) {
            final JsonElement value = element.getValue();
            if (value == null || !value.isJsonPrimitive()) {
                continue;
            }
            final String snbt = value.getAsString();
            final Map<String, Object> tag;
            try {
                tag = Snbt.parseCompound(snbt);
            } catch (IllegalArgumentException e) {
                // The entry is never added, so the block is neither dropped from nor rewritten in
                // the build.
                continue; // an unparseable block stays untouched
            }
            final Entry entry = new Entry(element.getKey(), snbt, tag);
            // Stamped blocks add no markers, so only unstamped content shapes the shared guess.
            final Object version = tag.get(BlockEntityNbt.DATA_VERSION_KEY);
            if (version instanceof Number) {
                entry.version = ((Number) version).intValue();
            } else {
                // All unstamped blocks narrow one shared range, so they all receive the same
                // guessed version.
                markers(tag, snbt, range);
            }
            entries.add(entry);
        }

        final int guess = guess(range, current);

        // Blocks are converted in groups that share a data version.
        final Map<Integer, List<Entry>> groups = new LinkedHashMap<>();
        for (Entry entry : entries) {
            if (entry.version < 0) {
                entry.version = guess;
            }
            // Mod content is dropped before conversion.
            if (dropUnknown(entry.tag)) {
                entry.changed = true; // written back even when no conversion runs
            }
            if (entry.version >= current) {
                continue; // data at or above this server's version is never downgraded
            }
            // Only blocks below the current version are prepared; newer or current data keeps its
            // stamp and coordinates.
            prepare(entry, blockIds);
            // Insertion order is kept, so groups convert in the order their first block appeared.
            groups.computeIfAbsent(entry.version, version -> new ArrayList<>()).add(entry);
        }

        int upgraded = 0;
        for (Map.Entry<Integer, List<Entry>> group : groups.entrySet()) {
            try {
                // If a group fails, its entries keep upgraded as null and, being prepared, are not
                // written back, so their original SNBT stays, mod content included.
                upgraded += convert(group.getValue(), group.getKey(), current);
            } catch (IOException | RuntimeException e) {
                // The blocks of this version group stay untouched; the rest still convert.
                Bukkit.getLogger().log(Level.WARNING,
                        "[BuildPaste] Could not convert the block data of " + group.getValue().size()
                                + " blocks", e);
            }
        }

        // Write only what changed: an untouched value keeps its original formatting.
        for (Entry entry : entries) {
            // A converted result takes precedence over the dropUnknown changes, which it already
            // contains.
            if (entry.upgraded != null) {
                nbt.add(entry.key, new JsonPrimitive(entry.upgraded));
            } else if (entry.changed && !entry.prepared) {
                // Prepared entries are only written once converted.
                nbt.add(entry.key, new JsonPrimitive(Snbt.write(entry.tag)));
            }
        }
        return upgraded;
    }

    /**
     * The newest release within the version range the markers imply, capped at this server's
     * version. Without a release in the range, the newest release below its upper bound is used,
     * or else the oldest known release.
     */
    private static int guess(final Range range, final int current) {
        // Only an upper bound triggers a guess; a range with just a lower bound is treated as
        // current data.
        if (range.upper == Integer.MAX_VALUE) {
            return current; // no upper bound: treat as current
        }
        // Example: the bounds 3439..3817 give 3700. Contradictory bounds 4290..3438 match no
        // release, so the fallback gives 3337. An upper bound below 1343 gives RELEASES[0].
        int best = -1;
        int fallback = -1; // the newest release not above the upper bound
        for (int release : RELEASES) {
            if (release > range.upper) {
                // Relies on RELEASES being sorted ascending.
                break;
            }
            fallback = release;
            if (release >= range.lower) {
                best = release;
            }
        }
        final int version = best >= 0 ? best : fallback >= 0 ? fallback : RELEASES[0];
        return Math.min(version, current);
    }

    /** The data version range the markers imply. */
    private static final class Range {
        int lower = 0;
        int upper = Integer.MAX_VALUE;

        /** The data is older than the given version. */
        void below(final int version) {
            // Stores version - 1 so that upper is an inclusive bound. Lower may end up above
            // upper; guess then falls back.
            upper = Math.min(upper, version - 1);
        }

        /** The data is at least the given version. */
        void atLeast(final int version) {
            lower = Math.max(lower, version);
        }
    }

    /**
     * Collects version bounds from the content of a block without a stamp.
     */
    private static void markers(final Map<String, Object> tag, final String snbt, final Range range) {
        // Searched once over the raw SNBT of the whole block, so a quoted key anywhere applies to
        // every text in it.
        final boolean rewritten = REWRITTEN_TEXT.matcher(snbt).find();
        // The legacy sign line fields.
        for (String line : new String[] {"Text1", "Text2", "Text3", "Text4"}) {
            if (tag.containsKey(line)) {
                range.below(SIGN_SIDES);
            }
        }
        if (tag.containsKey("front_text") || tag.containsKey("back_text")) {
            range.atLeast(SIGN_SIDES);
        }
        if (tag.containsKey("Patterns")) {
            range.below(ITEM_COMPONENTS);
        }
        if (tag.containsKey("patterns")) {
            range.atLeast(ITEM_COMPONENTS);
        }
        text(tag.get("CustomName"), rewritten, range);
        for (String side : new String[] {"front_text", "back_text"}) {
            final Object text = tag.get(side);
            if (text instanceof Map) {
                final Object messages = ((Map<?, ?>) text).get("messages");
                if (messages instanceof List) {
                    for (Object line : (List<?>) messages) {
                        text(line, rewritten, range);
                    }
                }
            }
        }
        // Starting at root keeps the block entity itself from being taken for an item stack.
        items(tag, true, rewritten, range);
    }

    /** Narrows the range by the form a text value is stored in. */
    private static void text(final Object value, final boolean rewritten, final Range range) {
        if (value instanceof String) {
            final String text = ((String) value).trim();
            // A JSON text string starts with an object, an array or a quote once trimmed.
            if (text.startsWith("{") || text.startsWith("[") || text.startsWith("\"")) {
                range.below(NBT_TEXT); // a JSON text string
            } else {
                range.atLeast(NBT_TEXT); // a plain string
            }
        } else if (value instanceof Map || value instanceof List) {
            // Quoted text keys are taken as data from before NBT_TEXT; prepare turns these
            // compounds back into JSON strings.
            if (rewritten) {
                range.below(NBT_TEXT); // compound text with quoted text keys
            } else {
                range.atLeast(NBT_TEXT); // compound text
            }
        }
    }

    private static void items(final Object node, final boolean root, final boolean rewritten,
            final Range range) {
        if (node instanceof Map) {
            final Map<?, ?> map = (Map<?, ?>) node;
            // A non-root compound with a string id and Count, count, tag or components is treated
            // as an item stack.
            if (!root && map.get("id") instanceof String
                    && (map.containsKey("Count") || map.containsKey("count")
                        || map.containsKey("tag") || map.containsKey("components"))) {
                if (map.containsKey("Count") || map.containsKey("tag")) {
                    range.below(ITEM_COMPONENTS); // the item format before components
                    // A Damage field in the old item format places the data before the flattening.
                    if (map.containsKey("Damage")) {
                        range.below(FLATTENING);
                    }
                }
                if (map.containsKey("count") || map.containsKey("components")) {
                    range.atLeast(ITEM_COMPONENTS); // the component item format
                }
                final Object components = map.get("components");
                if (components instanceof Map) {
                    components((Map<?, ?>) components, rewritten, range);
                }
            }
            for (Object value : map.values()) {
                items(value, false, rewritten, range);
            }
        } else if (node instanceof List) {
            for (Object value : (List<?>) node) {
                items(value, false, rewritten, range);
            }
        }
    }

    private static void components(final Map<?, ?> components, final boolean rewritten,
            final Range range) {
        text(components.get("minecraft:custom_name"), rewritten, range);
        text(components.get("minecraft:item_name"), rewritten, range);
        final Object lore = components.get("minecraft:lore");
        if (lore instanceof List) {
            for (Object line : (List<?>) lore) {
                text(line, rewritten, range);
            }
        }
        // Component shapes that only exist before the tooltip display change.
        if (wraps(components, "minecraft:enchantments", "levels")
                || wraps(components, "minecraft:stored_enchantments", "levels")
                || wraps(components, "minecraft:dyed_color", "rgb")
                || wraps(components, "minecraft:attribute_modifiers", "modifiers")
                || wraps(components, "minecraft:jukebox_playable", "song")
                || components.containsKey("minecraft:hide_tooltip")
                || components.containsKey("minecraft:hide_additional_tooltip")) {
            range.below(TOOLTIP_DISPLAY);
        }
        for (Object value : components.values()) {
            // Any component still carrying show_in_tooltip predates TOOLTIP_DISPLAY.
            if (value instanceof Map && ((Map<?, ?>) value).containsKey("show_in_tooltip")) {
                range.below(TOOLTIP_DISPLAY);
            }
        }
    }

    /** Whether a component is a compound that has the given field. */
    private static boolean wraps(final Map<?, ?> components, final String component, final String field) {
        final Object value = components.get(component);
        return value instanceof Map && ((Map<?, ?>) value).containsKey(field);
    }

    /**
     * Makes a block ready for conversion: strips the stamp and coordinates, fills in a missing
     * id from the block palette, and below {@link #NBT_TEXT} turns compound texts back into
     * JSON strings.
     */
    private static void prepare(final Entry entry, final List<Object> blockIds) {
        // Marking first means upgrade writes this entry back only through its converted result.
        entry.prepared = true;
        final Map<String, Object> tag = entry.tag;
        // The stamp is re-added by convert at the current version.
        tag.remove(BlockEntityNbt.DATA_VERSION_KEY);
        // The structure gives each block its position through pos instead.
        tag.remove("x");
        tag.remove("y");
        tag.remove("z");
        if (!(tag.get("id") instanceof String)) {
            // Only a missing or non-string id is filled in; without a palette match the tag stays
            // without an id.
            final String id = BlockEntityIds.forBlock(blockOf(entry.key, blockIds));
            if (id != null) {
                tag.put("id", id);
            }
        }
        // Runs only for data older than NBT_TEXT whose original SNBT has quoted text keys.
        if (entry.version < NBT_TEXT && REWRITTEN_TEXT.matcher(entry.snbt).find()) {
            repairTexts(tag);
        }
    }

    /** Resolves the block of a build index entry from the palette, or null. */
    private static String blockOf(final String key, final List<Object> blockIds) {
        try {
            // A key that is not a decimal index throws and resolves to null.
            final int index = Integer.parseInt(key);
            if (blockIds == null || index < 0 || index >= blockIds.size() || blockIds.get(index) == null) {
                return null;
            }
            // Any runtime failure of the palette lookup also resolves to null.
            return Functions.getBlockByIdOrName(blockIds.get(index));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Turns text components stored as compounds in text fields back into JSON strings, at any
     * depth.
     */
    private static void repairTexts(final Object node) {
        if (node instanceof Map) {
            // Values are replaced with setValue and the map's structure is never changed, so
            // iterating while editing is allowed.
            for (Map.Entry<String, Object> field : ((Map<String, Object>) node).entrySet()) {
                final Object value = field.getValue();
                if (TEXT_FIELDS.contains(field.getKey())) {
                    if (isText(value)) {
                        field.setValue(json(value, null).toString());
                        // The value is now a string, so there is nothing left to recurse into.
                        continue;
                    }
                    if (value instanceof List) {
                        final List<Object> lines = (List<Object>) value;
                        for (int i = 0; i < lines.size(); i++) {
                            if (isText(lines.get(i))) {
                                lines.set(i, json(lines.get(i), null).toString());
                            }
                        }
                    }
                }
                repairTexts(value);
            }
        } else if (node instanceof List) {
            for (Object value : (List<?>) node) {
                repairTexts(value);
            }
        }
    }

    /** Whether a value is a compound with a text component key. */
    private static boolean isText(final Object value) {
        if (!(value instanceof Map)) {
            return false;
        }
        for (Object key : ((Map<?, ?>) value).keySet()) {
            if (TEXT_KEYS.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Key is the field name the value sits under; only a byte under a formatting flag key turns
     * into a boolean. Example: {bold:1b, color:"red"} becomes {"bold":true,"color":"red"}.
     */
    private static JsonElement json(final Object value, final String key) {
        if (value instanceof Map) {
            final JsonObject object = new JsonObject();
            for (Map.Entry<String, Object> field : ((Map<String, Object>) value).entrySet()) {
                object.add(field.getKey(), json(field.getValue(), field.getKey()));
            }
            return object;
        }
        if (value instanceof List) {
            final JsonArray array = new JsonArray();
            for (Object element : (List<?>) value) {
                array.add(json(element, null));
            }
            return array;
        }
        // Formatting flags stored as bytes become booleans.
        if (value instanceof Byte && key != null && TEXT_FLAGS.contains(key)) {
            return new JsonPrimitive(((Byte) value).byteValue() != 0);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        // Strings and any other leaf become JSON strings.
        return new JsonPrimitive(String.valueOf(value));
    }

    /**
     * Removes content only mods define, at any depth: mod components and enchantments, legacy
     * enchantment lists, unknown banner patterns and mod items.
     */
    private static boolean dropUnknown(final Object node) {
        boolean changed = false;
        if (node instanceof Map) {
            final Map<String, Object> map = (Map<String, Object>) node;
            final Object components = map.get("components");
            if (components instanceof Map) {
                changed |= dropModComponents((Map<String, Object>) components);
            }
            changed |= dropModEnchantments(map.get("Enchantments"));
            changed |= dropModEnchantments(map.get("StoredEnchantments"));
            changed |= dropModPatterns(map.get("Patterns"));
            // Removal through the iterator avoids a ConcurrentModificationException while
            // recursing into the remaining values.
            for (final Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator(); it.hasNext(); ) {
                final Object value = it.next().getValue();
                if (isModItem(value)) {
                    it.remove();
                    changed = true;
                } else {
                    changed |= dropUnknown(value);
                }
            }
        } else if (node instanceof List) {
            for (final Iterator<Object> it = ((List<Object>) node).iterator(); it.hasNext(); ) {
                final Object element = it.next();
                // An element with a slot field is a slot wrapper. Its item is checked, and if that
                // is a mod item the whole wrapper is removed.
                if (isModItem(element instanceof Map && ((Map<?, ?>) element).containsKey("slot")
                        ? ((Map<?, ?>) element).get("item") : element)) {
                    it.remove();
                    changed = true;
                } else {
                    changed |= dropUnknown(element);
                }
            }
        }
        return changed;
    }

    /** An item stack whose namespaced id is not vanilla and unknown to this server. */
    private static boolean isModItem(final Object value) {
        if (!(value instanceof Map)) {
            return false;
        }
        final Map<?, ?> map = (Map<?, ?>) value;
        final Object id = map.get("id");
        // An id without Count or count is never an item here, so block entity ids are left alone.
        if (id instanceof String && (map.containsKey("Count") || map.containsKey("count"))) {
            return isModKey((String) id) && !knownItems.contains(id);
        }
        return false;
    }

    /** Drops modded entries of a legacy enchantment list. */
    private static boolean dropModEnchantments(final Object list) {
        if (!(list instanceof List)) {
            return false;
        }
        boolean changed = false;
        for (final Iterator<Object> it = ((List<Object>) list).iterator(); it.hasNext(); ) {
            final Object enchantment = it.next();
            final Object id = enchantment instanceof Map ? ((Map<?, ?>) enchantment).get("id") : null;
            // Vanilla and unnamespaced ids are never dropped.
            if (id instanceof String && isModKey((String) id) && !knownEnchantments.contains(id)) {
                it.remove();
                changed = true;
            }
        }
        return changed;
    }

    /** Drops banner layers of an unknown pattern. */
    private static boolean dropModPatterns(final Object list) {
        if (!(list instanceof List)) {
            return false;
        }
        // Only layers with a string Pattern code are checked; other shapes are kept.
        return ((List<Object>) list).removeIf(pattern -> pattern instanceof Map
                && ((Map<?, ?>) pattern).get("Pattern") instanceof String
                && !BANNER_PATTERNS.contains(((Map<?, ?>) pattern).get("Pattern")));
    }

    /** Drops modded entries of a component patch and of its enchantment components. */
    private static boolean dropModComponents(final Map<String, Object> components) {
        // removed components are keyed with a '!' prefix
        boolean changed = components.keySet()
                .removeIf(key -> isModKey(key.startsWith("!") ? key.substring(1) : key));
        // Enchantments are either nested under levels or stored directly as the component map.
        for (final String component : new String[] {"minecraft:enchantments",
                "minecraft:stored_enchantments"}) {
            final Object value = components.get(component);
            if (value instanceof Map) {
                final Map<String, Object> enchantments = (Map<String, Object>) value;
                final Object levels = enchantments.get("levels");
                final Map<String, Object> map =
                        levels instanceof Map ? (Map<String, Object>) levels : enchantments;
                // skips the non-enchantment fields (show_in_tooltip) - their keys have no colon
                changed |= map.keySet().removeIf(
                        key -> key.contains(":") && isModKey(key) && !knownEnchantments.contains(key));
            }
        }
        return changed;
    }

    /**
     * Examples: "mod:x" is true, while "minecraft:x", "stone" and ":x" (colon at index 0) are
     * false.
     */
    private static boolean isModKey(final String key) {
        final int colon = key.indexOf(':');
        return colon > 0 && !key.substring(0, colon).equals("minecraft");
    }

    /**
     * Converts a group of blocks that share a data version and stamps the results with the
     * current version.
     *
     * @return the number of blocks that were converted
     */
    private static int convert(final List<Entry> group, final int version, final int current)
            throws IOException {
        final List<Map<String, Object>> tags = new ArrayList<>();
        for (Entry entry : group) {
            tags.add(entry.tag);
        }
        // The result has one slot per tag, in the same order as tags.
        final List<Map<String, Object>> upgraded = runDataFixer(tags, version);
        int converted = 0;
        for (int i = 0; i < group.size(); i++) {
            final Map<String, Object> tag = upgraded.get(i);
            // A block that did not survive the load and save keeps upgraded as null and is
            // therefore not written back.
            if (tag != null) {
                // The stamp makes a later upgrade skip this block, since its version is not below
                // current.
                tag.put(BlockEntityNbt.DATA_VERSION_KEY, current);
                group.get(i).upgraded = Snbt.write(tag);
                converted++;
            }
        }
        return converted;
    }

    /**
     * Runs the tags through the server's data fixers by loading them as the block entities of a
     * row of air blocks in a structure saved at the given version, and saving it again.
     *
     * @return the upgraded compound per index, null where a block did not survive the load and save
     */
    static List<Map<String, Object>> runDataFixer(final List<Map<String, Object>> tags,
            final int version) throws IOException {
        // The only palette entry; every block refers to it with state 0.
        final Map<String, Object> air = new LinkedHashMap<>();
        air.put("Name", "minecraft:air");
        air.put("id", "minecraft:air");

        final List<Object> blocks = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) {
            final Map<String, Object> block = new LinkedHashMap<>();
            // The x coordinate equals the tag index and is used to map the saved blocks back.
            block.put("pos", new ArrayList<>(Arrays.asList(i, 0, 0)));
            block.put("state", 0);
            block.put("nbt", tags.get(i));
            blocks.add(block);
        }

        final Map<String, Object> root = new LinkedHashMap<>();
        root.put("DataVersion", version);
        // Width is at least 1, so an empty group still gives a valid size.
        root.put("size", new ArrayList<>(Arrays.asList(Math.max(1, tags.size()), 1, 1)));
        root.put("palette", new ArrayList<>(Collections.singletonList(air)));
        root.put("blocks", blocks);
        root.put("entities", new ArrayList<>());

        final Structure structure = Bukkit.getStructureManager()
                .loadStructure(new ByteArrayInputStream(NbtIo.writeCompressed(root)));
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bukkit.getStructureManager().saveStructure(bytes, structure);
        final Map<String, Object> saved = NbtIo.readCompressed(bytes.toByteArray());

        // Prefilled with nulls so that blocks missing from the saved structure stay null.
        final List<Map<String, Object>> result = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++) {
            result.add(null);
        }
        final Object savedBlocks = saved.get("blocks");
        if (!(savedBlocks instanceof List)) {
            return result;
        }
        for (Object element : (List<?>) savedBlocks) {
            if (!(element instanceof Map)) {
                continue;
            }
            final Object pos = ((Map<?, ?>) element).get("pos");
            final Object nbt = ((Map<?, ?>) element).get("nbt");
            if (pos instanceof List && !((List<?>) pos).isEmpty() && nbt instanceof Map) {
                // pos[0] is the index set when the block was built; out-of-range values are
                // ignored.
                final int i = ((Number) ((List<?>) pos).get(0)).intValue();
                if (i >= 0 && i < tags.size()) {
                    result.set(i, (Map<String, Object>) nbt);
                }
            }
        }
        return result;
    }
}
