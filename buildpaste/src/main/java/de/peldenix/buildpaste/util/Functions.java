/*
 * Places uploaded builds into a Minecraft world and provides the helpers around that: player
 * lookup, permission checks, clickable chat messages, mapping block ids to names and items, and
 * rotating block states. pasteCurrentBuilding stores the undo context in Variables and computes
 * the placement order with buildPlacementOrder. It then passes positions, ids, data and NBT to a
 * PasteTask that the Bukkit scheduler runs every tick. For each position, setBlock backs up the
 * old block through addToLastBlocks and places the new one through applyBlock, with states turned
 * by rotateBlock; block entity NBT, observers and inventory clearing follow once all blocks are in
 * place. The static activePastes set limits each player to one running paste, and init must run
 * first because scheduling and error logging go through getPlugin.
 */
package de.peldenix.buildpaste.util;

import com.google.gson.JsonObject;

import de.peldenix.buildpaste.nbt.BlockEntityIndex;
import de.peldenix.buildpaste.nbt.BlockEntityNbt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * All members are static, so state such as activePastes, the blacklists and blockEqualsItemHashmap
 * is shared by every caller on the server.
 */
public class Functions {

    /**
     * Set by init and read only through getPlugin; it stays null until init runs.
     */
    private static JavaPlugin plugin;

    /**
     * Number of blocks the paste task tries to place per server tick.
     * Spreading the placement over several ticks keeps the server from freezing
     * on large builds.
     */
    private static final int BLOCKS_PER_TICK = 20000;

    /** UUIDs of players who currently have a paste running. */
    private static final Set<String> activePastes = new HashSet<>();

    /** Whether the player currently has a paste running. */
    public static boolean isPasting(String uuid) {
        // True from the moment pasteCurrentBuilding schedules a task until PasteTask.stop removes
        // the UUID, which also happens after an error or when the player goes offline.
        return activePastes.contains(uuid);
    }

    /** Result value of {@link #pasteCurrentBuilding} while the previous paste is still running. */
    public static final String PASTE_BUSY = "busy";

    /**
     * Chat text that goes with the PASTE_BUSY result of pasteCurrentBuilding.
     */
    public static final String PASTE_BUSY_MESSAGE = "Your last paste is still being placed. Wait until it has finished.";

    public static void init(JavaPlugin javaPlugin) {
        plugin = javaPlugin;
    }

    /**
     * Throws IllegalStateException instead of returning null, so a missing init shows up at the
     * first scheduling or logging call.
     */
    public static JavaPlugin getPlugin() {
        if (plugin == null) {
            throw new IllegalStateException("Functions.init(plugin) was not called!");
        }
        return plugin;
    }

    public static Integer[] pasteBlockBlackListArray = new Integer[]{

    };
    /**
     * Arrays.asList is fixed-size; copying it into a new ArrayList gives a list that supports add
     * and remove.
     */
    public static ArrayList<Integer> pasteBlockBlackList = new ArrayList<>(Arrays.asList(pasteBlockBlackListArray));
    // Block states that getData removes from the data
    public static String[] blockDataBlacklist = {"level=0", "snowy=false", "waterlogged=true"};
    /**
     * Refers to the same array object as AllBlocksArray.blocksArray; a name's index in this array
     * is the numeric block id used by getBlockByID, getBlockIdByName and getBlockByIdOrName.
     */
    public static String[] blocksArray = AllBlocksArray.blocksArray;

    /**
     * When true, checkPermissions grants every permission type to every player.
     */
    public static boolean everyoneAllowed = false;

    // create a hashmap of block to item
    public static HashMap<String, String> blockEqualsItemHashmap = new HashMap<>();

    /**
     * Fills blockEqualsItemHashmap from "block=item" lines and prefixes both sides with
     * "minecraft:", so "cocoa=cocoa_beans" becomes minecraft:cocoa -> minecraft:cocoa_beans.
     * Calling it again puts the same keys with the same values. getItemFromBlock sees these
     * special cases only after this has run.
     */
    public static void setBlockEqualsItemHashmap() {
        String toAdd = "";
        // some special cases where the item is not the block
        toAdd += "attached_melon_stem=melon_seeds\n";
        toAdd += "attached_pumpkin_stem=pumpkin_seeds\n";
        toAdd += "melon_stem=melon_seeds\n";
        toAdd += "pumpkin_stem=pumpkin_seeds\n";
        toAdd += "bamboo_sapling=bamboo\n";
        toAdd += "chorus_plant=chorus_fruit\n";
        toAdd += "cocoa=cocoa_beans\n";
        toAdd += "farmland=dirt\n";
        toAdd += "frosted_ice=ice\n";
        toAdd += "grass_path=grass\n";
        toAdd += "kelp_plant=kelp\n";
        toAdd += "moving_piston=piston\n";
        toAdd += "redstone_wire=redstone\n";
        toAdd += "snow=snowball\n";
        toAdd += "sweet_berry_bush=sweet_berries\n";
        toAdd += "beetroots=beetroot\n";
        toAdd += "potatoes=potato\n";
        toAdd += "carrots=carrot\n";
        toAdd += "wheat=wheat_seeds\n";
        // now create the array
        String[] toAddArray = toAdd.split("\n");
        for(int i = 0; i < toAddArray.length; i++) {
            // Each line holds exactly one "=", so keyAndValue always has two entries.
            String[] keyAndValue = toAddArray[i].split("=");
            blockEqualsItemHashmap.put("minecraft:"+keyAndValue[0], "minecraft:"+keyAndValue[1]);
        }
    }

    /**
     * Maps a namespaced block id to the item a player needs in construct mode. The checks run in
     * order and the first match wins: the special map, then removing "wall_", then removing
     * "infested_", then turning any potted plant into a flower pot. Any other id is returned
     * unchanged.
     */
    public static String getItemFromBlock(String block) {
        // Handle special cases
        if(blockEqualsItemHashmap.containsKey(block)) {
            return blockEqualsItemHashmap.get(block);
        }
        // Check if contains wall_ and remove wall_
        if (block.contains("wall_")) {
            // replace removes the text anywhere in the id, not only at the start:
            // minecraft:oak_wall_sign becomes minecraft:oak_sign.
            return block.replace("wall_", "");
        }
        // Check if contains infested_ and remove infested_
        if (block.contains("infested_")) {
            return block.replace("infested_", "");
        }
        // Check if contains potted_ and return flower pot
        if (block.contains("potted_")) {
            return "minecraft:flower_pot";
        }
        // Return the block name (it equals the item name)
        return block;
    }

    //Get an online player by their UUID, throws if none was found
    public static Player getPlayerByUuid(String strUUID) {
        // UUID.fromString throws IllegalArgumentException for a malformed string, the same
        // exception type as when no online player matches, so callers see one failure type for
        // both cases.
        UUID uuid = UUID.fromString(strUUID);
        // Linear scan over the online players; only a player who is online can be returned.
        for (Player p : Bukkit.getServer().getOnlinePlayers()) {
            if (p.getUniqueId().equals(uuid)) {
                return p;
            }
        }
        // Thrown from the PasteTask constructor, this leaves pasteCurrentBuilding before the UUID
        // is added to activePastes.
        throw new IllegalArgumentException();
    }

    /**
     * Sends one chat message made of BungeeCord text components. The first button opens the
     * website in the player's browser. The second uses SUGGEST_COMMAND, so it only puts an example
     * /paste command into the chat box and does not run it.
     */
    public static void sendNotConnectedMessage(Player player) {
        TextComponent msg = new TextComponent("Accounts not connected or other issue: If you want to use the /paste account then you need a ");
        TextComponent buildpasteBtn = new TextComponent("[Buildpaste]");
        buildpasteBtn.setColor(ChatColor.GREEN);
        buildpasteBtn.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, "https://paste-site.example"));
        buildpasteBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text("Open paste-site.example")));
        msg.addExtra(buildpasteBtn);
        msg.addExtra(" account. But you can also paste a command in the chat like this: ");
        TextComponent pasteBtn = new TextComponent("[Paste]");
        pasteBtn.setColor(ChatColor.LIGHT_PURPLE);
        pasteBtn.setClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/paste p8LQhxa0lO7CxjafflKL"));
        pasteBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text("Paste a build")));
        msg.addExtra(pasteBtn);
        player.spigot().sendMessage(msg);
    }

    /**
     * Starts with the plain count. A hover note is added only when the build has incompatible
     * blocks and example entries. Each example is an "original,replacement,count" string, and
     * entries without exactly three comma-separated fields are skipped.
     */
    public static TextComponent pastedMessage(String uuid, int blocks) {
        TextComponent message = new TextComponent(blocks+" blocks pasted successfully");
        int amount = Variables.GetBuildIncompatibleBlocks(uuid);
        List<String> examples = Variables.GetBuildIncompatibleExamples(uuid);
        if (amount == 0 || examples.isEmpty()) {
            return message;
        }
        StringBuilder hover = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < examples.size(); i++) {
            String[] parts = examples.get(i).split(",");
            if (parts.length != 3) {
                continue;
            }
            try {
                // A count that is not a number still gets its hover line but adds nothing to
                // shown, so the "more blocks" line below then covers it too.
                shown += Integer.parseInt(parts[2]);
            } catch (NumberFormatException ignored) {
            }
            if (hover.length() > 0) {
                hover.append("\n");
            }
            // Appending a ChatColor inserts its legacy formatting code, so one hover string can
            // switch colours between the count, the original block and its replacement.
            hover.append(ChatColor.WHITE).append(parts[2]).append("x ")
                 .append(ChatColor.RED).append(parts[0])
                 .append(ChatColor.WHITE).append(" -> ")
                 .append(ChatColor.GREEN).append(parts[1]);
        }
        // Adds the rest when the listed counts fall short of the total: amount 10 with examples
        // counting 3 and 4 gives shown 7 and the line "And 3 more blocks...".
        if (shown < amount) {
            hover.append("\n").append(ChatColor.WHITE).append(ChatColor.ITALIC)
                 .append("And ").append(amount - shown).append(" more blocks...");
        }
        TextComponent note = new TextComponent(" (" + amount + " incompatible blocks replaced with similar ones)");
        note.setItalic(true);
        note.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(hover.toString())));
        message.addExtra(note);
        return message;
    }
    /**
     * Operators and everyoneAllowed skip every check. Otherwise the player must be in the
     * Variables list for that type or have the matching buildpaste.* permission. An unknown
     * permissionType string falls through to denial. On denial the red explanation is already
     * sent, so callers only need to stop on false.
     */
    public static boolean checkPermissions(Player player, String permissionType) {
        if (player.isOp() || everyoneAllowed) {
            return true;
        }
        if (permissionType.equals("paste")) {
            if (Variables.permissions_paste.contains(player) || player.hasPermission("buildpaste.paste")) {
                return true;
            }
        }
        else if (permissionType.equals("upload")) {
            if (Variables.permissions_upload.contains(player) || player.hasPermission("buildpaste.upload")) {
                return true;
            }
        }
        else if (permissionType.equals("construct")) {
            if (Variables.permissions_construct.contains(player) || player.hasPermission("buildpaste.construct")) {
                return true;
            }
        }
        player.sendMessage(ChatColor.RED+"You are not allowed to use this command. Ask a server operator to OP you, give you the proper permission using '/buildpaste <permission-type> <player> allow' or let them type /buildpaste allowall");
        return false;
    }

    /**
     * The green coordinates use RUN_COMMAND, so clicking sends /tp x y z as the player, who needs
     * permission for /tp.
     */
    private static void sendPositionMessage(Player player, int number, Location pos) {
        int x = pos.getBlockX();
        int y = pos.getBlockY();
        int z = pos.getBlockZ();
        TextComponent coords = new TextComponent("(" + x + ", " + y + ", " + z + ")");
        coords.setColor(ChatColor.GREEN);
        coords.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/tp " + x + " " + y + " " + z));
        coords.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text("Teleport to Position " + number)));

        TextComponent message = new TextComponent("Pos" + number + " was set to ");
        message.addExtra(coords);
        player.spigot().sendMessage(message);
    }

    /**
     * Stores the block position in the player's current world, not the world of position.
     * getBlockX floors the value, so x 10.7 becomes 10 and z -3.2 becomes -4. pos1 was just set,
     * so the /upload prompt appears once pos2 also exists.
     */
    public static void SetFirstPos(Player player, Location position) {
        Location pos = new Location(player.getWorld(), position.getBlockX(), position.getBlockY(), position.getBlockZ());
        String uuid = player.getUniqueId().toString();
        Variables.SetPos1(uuid, pos);
        sendPositionMessage(player, 1, pos);
        if (Variables.GetPos1(uuid) != null && Variables.GetPos2(uuid) != null) {
            TextComponent message = new TextComponent("Look at the front of your build and type ");
            message.setColor(ChatColor.GREEN);
            TextComponent uploadText = new TextComponent("/upload");
            uploadText.setColor(ChatColor.GREEN);
            uploadText.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/upload"));
            uploadText.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text("You can specify a name using /upload <name>")));
            message.addExtra(uploadText);
            player.spigot().sendMessage(message);
        }
    }

    /**
     * Same as SetFirstPos, but for pos2; the /upload prompt appears once pos1 also exists.
     */
    public static void SetSecondPos(Player player, Location position) {
        Location pos = new Location(player.getWorld(), position.getBlockX(), position.getBlockY(), position.getBlockZ());
        String uuid = player.getUniqueId().toString();
        Variables.SetPos2(uuid, pos);
        sendPositionMessage(player, 2, pos);
        if (Variables.GetPos1(uuid) != null && Variables.GetPos2(uuid) != null) {
            TextComponent message = new TextComponent("Look at the front of your build and type ");
            message.setColor(ChatColor.GREEN);
            TextComponent uploadText = new TextComponent("/upload");
            uploadText.setColor(ChatColor.GREEN);
            uploadText.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/upload"));
            uploadText.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text("You can specify a name using /upload <name>")));
            message.addExtra(uploadText);
            player.spigot().sendMessage(message);
        }
    }
    /**
     * Console commands act in the default world, the first entry of getWorlds. In any other world
     * the command is wrapped in "execute at <name> run", so it acts in the player's world and ~
     * coordinates are taken from the player's position.
     */
    public static void executeCommand(Player player, String command) {
        // Outside the main world the command is run at the player's position
        if (player.getWorld().equals(Bukkit.getServer().getWorlds().get(0))) {
            Bukkit.dispatchCommand(Bukkit.getServer().getConsoleSender(), command);
        } else {
            Bukkit.dispatchCommand(Bukkit.getServer().getConsoleSender(), "execute at " + player.getName() + " run " + command);
        }
    }
    /**
     * Returns only the bracketed states of the block, with blacklisted entries blanked, or null
     * when the block has no states at all. For a stone block, getAsString has no "[" and the else
     * branch returns null.
     */
    public static String getData(World world, Vector pos) {
        Block block = world.getBlockAt(pos.getBlockX(), pos.getBlockY(), pos.getBlockZ());
        String data = block.getBlockData().getAsString();
        if (data.contains("[")) {
            // Cuts from the first "[" to the end, which drops the namespaced block id in front of
            // the states.
            data = data.substring(data.indexOf("["), data.length());
            Debug.Warning("Raw data: " + data);
            data = data.replace("[", "");
            data = data.replace("]", "");
            List<String> dataList = new ArrayList<String>();
            if (data.contains(",")) {
                // Arrays.asList gives a fixed-size list backed by the array; set works on it, and
                // set is all the loop below needs.
                dataList = Arrays.asList(data.split(","));
            } else {
                dataList = Arrays.asList(new String[]{data});
            }
            for(int i = 0; i < dataList.size(); i++) {
                for(int j = 0; j < blockDataBlacklist.length; j++) {
                    // Only a whole "key=value" entry matches, ignoring case, so waterlogged=false
                    // stays while waterlogged=true is blanked.
                    if(dataList.get(i).equalsIgnoreCase(blockDataBlacklist[j])) {
                        dataList.set(i, "");
                    }
                }
            }
            // A blanked entry is replaced by an empty string rather than removed, so its comma
            // stays in the joined result.
            data = "[" + String.join(",", dataList) + "]";
            // "[level=0]" becomes "[]" here and then null, the same result as for a block with no
            // states.
            if (data.equals("[]")) {
                data = null;
            }
            return data;
        } else {
            return null;
        }
    }

    /**
     * Like getData, but unfiltered: the full bracketed states, or null when there are none.
     * addToLastBlocks uses it so an undo gets back every state, including those getData would
     * blank.
     */
    public static String getFullData(World world, Vector pos) {
        String data = world.getBlockAt(pos.getBlockX(), pos.getBlockY(), pos.getBlockZ()).getBlockData().getAsString();
        int start = data.indexOf('[');
        return start < 0 ? null : data.substring(start);
    }

    /**
     * Build a /setblock command for the given position, block, block data and NBT.
     */
    public static String getSetblockCommand(Vector pos, String blockname, String data, String nbt) {
        // Math.round returns a long, and toIntExact throws ArithmeticException outside the int
        // range; halves round up, so 2.5 gives 3 and -2.5 gives -2.
        Integer x = Math.toIntExact(Math.round(pos.getX()));
        Integer y = Math.toIntExact(Math.round(pos.getY()));
        Integer z = Math.toIntExact(Math.round(pos.getZ()));
        // data could be empty, if data has no content just don't add it to the command
        if (data == null || data.equals("null") || !data.startsWith("[")) {
            data = "";
        }
        // nbt must not be null. Single quotes become double quotes, so pos (1,64,-2),
        // "minecraft:chest", "[facing=west]" and "{Lock:'x'}" give: setblock 1 64 -2
        // minecraft:chest[facing=west]{Lock:"x"}.
        return "setblock " + x + " " + y + " " + z + " " + blockname + data + nbt.replaceAll("'", "\"");
    }
    /**
     * Appends the block that is at pos now to the player's undo lists: its numeric id when its
     * lowercase material name is in blocksArray, otherwise the name, plus its full states. The id
     * and data lists grow together, one entry per call, in placement order.
     */
    private static void addToLastBlocks(World world, String uuid, Vector pos, BlockEntityIndex blockEntities) {
        Block block = world.getBlockAt(pos.getBlockX(), pos.getBlockY(), pos.getBlockZ());
        // Material names come without a namespace, for example "stone", which is the form
        // getBlockIdByName gets here.
        String blockName = block.getType().name().toLowerCase(Locale.ROOT);
        Integer blockId = getBlockIdByName(blockName);
        if (blockId == null) {
            Variables.AddLastBlockIDs(uuid, blockName);
        } else {
            Variables.AddLastBlockIDs(uuid, blockId);
        }
        Variables.AddLastBlockData(uuid, getFullData(world, pos));

        // Blocks that carry block entity data are backed up together
        // with their NBT so that a later undo can restore the data.
        if (blockEntities.hasBlockEntity(block.getX(), block.getY(), block.getZ())) {
            String nbt = BlockEntityNbt.capture(block);
            if (nbt != null) {
                // size - 1 is the index of the id added just above, so this has to stay after
                // AddLastBlockIDs. It is the same decimal key PasteTask looks up as "i" when the
                // undo is pasted.
                int index = Variables.GetLastBlockIDs(uuid).size() - 1;
                Variables.GetLastBlockNBT(uuid).addProperty(String.valueOf(index), nbt);
            }
        }
    }

    /**
     * Place a single block of a paste, depending on the paste modifier.
     * Returns whether the block was placed.
     */
    private static boolean setBlock(World world, String uuid, Vector currentPos, String id, String data,
                                    String uploadDirection, String pasteDirection,
                                    String pasteModifier, boolean isUndo, BlockEntityIndex blockEntities) {
        // id may be a numeric id or a name; getBlockByIdOrName turns it into a namespaced name,
        // and a name that is already namespaced comes back unchanged.
        String placeBlockName = getBlockByIdOrName(id);
        Block worldBlock = world.getBlockAt(currentPos.getBlockX(), currentPos.getBlockY(), currentPos.getBlockZ());

        // Remember the old block so an undo can restore it
        addToLastBlocks(world, uuid, currentPos, blockEntities);
        boolean hadBlockEntity = blockEntities != null && blockEntities.hasBlockEntity(
                currentPos.getBlockX(), currentPos.getBlockY(), currentPos.getBlockZ());

        // world / target materials
        Material currentMat = worldBlock.getType();
        // Material.matchMaterial is given the bare key, for example "oak_log" from
        // "minecraft:oak_log".
        String key = placeBlockName.startsWith("minecraft:")
                ? placeBlockName.substring("minecraft:".length())
                : placeBlockName;
        Material targetMat = Material.matchMaterial(key);
        if (targetMat == null) {
            Debug.Warning("Unknown target material in setBlock(): " + placeBlockName);
            return false;
        }

        boolean sameType = (currentMat == targetMat);
        boolean targetIsAir = (targetMat == Material.AIR);

        // Undo paste: just put the old data back
        if (isUndo) {
            // Undo data was captured in world orientation by getFullData, so it is placed without
            // rotation and without the modifier checks.
            return applyBlock(world, currentPos, placeBlockName, data, hadBlockEntity);
        }

        // normal paste path
        String rotatedData = rotateBlock(data, uploadDirection, pasteDirection);

        // Mode: suggestion
        if (Variables.suggestion.equals(pasteModifier)) {
            // do not overwrite equal blocks, and never paste air
            if (sameType || targetIsAir) {
                // Suggestion mode only adds blocks that differ from what is there and never clears
                // a position.
                return false;
            }
            return applyBlock(world, currentPos, placeBlockName, rotatedData, hadBlockEntity);
        }

        // Mode: nopastemodifier
        if ("nopastemodifier".equals(pasteModifier)) {
            // Do not overwrite equal blocks
            if (sameType) {
                return false;
            }
            // Air is pasted too, also over solid blocks
            return applyBlock(world, currentPos, placeBlockName, rotatedData, hadBlockEntity);
        }

        // Any other modifier is unknown
        Debug.Warning("Unknown pasteModifier: " + pasteModifier);
        // Any other modifier, including null, places nothing, although the old block has already
        // been recorded for undo.
        return false;
    }

    /**
     * Low-level block placement using the Bukkit material/block-data API.
     * A block that had block entity data is removed first when a different
     * block is placed in its place.
     */
    private static boolean applyBlock(World world, Vector pos, String namespacedId, String data,
                                      boolean hadBlockEntity) {
        // Returns true when a block was set, false for an unknown material or for state data the
        // server rejects. Every placement passes applyPhysics false, so neighbouring blocks get no
        // update while the build is still half placed.
        int x = pos.getBlockX();
        int y = pos.getBlockY();
        int z = pos.getBlockZ();
        String key = namespacedId;
        if (key.startsWith("minecraft:")) {
            key = key.substring("minecraft:".length());
        }
        Material material = Material.matchMaterial(key);
        if (material == null) {
            Debug.Warning("Unknown material: " + namespacedId);
            return false;
        }
        Block block = world.getBlockAt(x, y, z);
        // Air is placed directly
        if (material == Material.AIR) {
            block.setType(Material.AIR, false);
            return true;
        }
        try {
            BlockData blockData;
            // Missing data and the text "null" both give the material's default states.
            if (data == null || data.isEmpty() || "null".equalsIgnoreCase(data)) {
                blockData = material.createBlockData();
            } else {
                // createBlockData parses the bracketed state list and throws
                // IllegalArgumentException for an unknown property or value, which the catch below
                // turns into a false result.
                blockData = material.createBlockData(data);
            }
            // Remove a different block (with its block entity) first,
            // so that its leftover data does not stay with the new block
            if (hadBlockEntity && block.getType() != material) {
                block.setType(Material.AIR, false);
            }
            block.setBlockData(blockData, false);
            return true;
        } catch (IllegalArgumentException ex) {
            Debug.Warning("Invalid block data for " + namespacedId + " " + data + ": " + ex.getMessage());
            return false;
        }
    }

    /**
     * Calculate the order in which the blocks have to be placed, depending on
     * the upload- and paste-direction.
     */
    public static List<Vector> buildPlacementOrder(Vector pos, Vector size, String uploadDirection,
                                                   String direction) {
        // Returns one Vector per block of a sizeX by sizeY by sizeZ box, in the order the stored
        // ids and data are indexed: the outer loop counts x, the middle one y from bottom to top,
        // the inner one z. A direction that matches no branch, or a size of zero or less on any
        // axis, gives an empty list, and the paste then finishes at once.
        List<Vector> result = new ArrayList<>();
        int posX = pos.getBlockX();
        int posY = pos.getBlockY();
        int posZ = pos.getBlockZ();
        int sizeX = size.getBlockX();
        int sizeY = size.getBlockY();
        int sizeZ = size.getBlockZ();
        Vector currentPos;
        // Any other upload direction, including null, uses the east/west table below.
        boolean uploadNS = "north".equals(uploadDirection) || "south".equals(uploadDirection);

        if (uploadNS) {
            if ("north".equals(direction)) {
                // Worked case: pos (0,64,0) and size (2,1,2) give (2,64,0), (2,64,-1), (1,64,0),
                // (1,64,-1), with the loop counters counted down.
                for (int x = sizeX; x > 0; x--) {
                    for (int y = 0; y < sizeY; y++) {
                        for (int z = sizeZ; z > 0; z--) {
                            currentPos = new Vector(posX + x, posY + y, posZ + z - sizeZ);
                            result.add(currentPos);
                        }
                    }
                }
            } else if ("south".equals(direction)) {
                for (int x = 0; x < sizeX; x++) {
                    for (int y = 0; y < sizeY; y++) {
                        for (int z = 0; z < sizeZ; z++) {
                            currentPos = new Vector(posX + x - sizeX, posY + y, posZ + z);
                            result.add(currentPos);
                        }
                    }
                }
            } else if ("east".equals(direction)) {
                for (int x = sizeX; x > 0; x--) {
                    for (int y = 0; y < sizeY; y++) {
                        for (int z = 0; z < sizeZ; z++) {
                            // The counters change roles here: the inner z counter moves along
                            // world x and the outer x counter along world z, which turns the
                            // layout by a quarter.
                            currentPos = new Vector(posX + z, posY + y, posZ + x);
                            result.add(currentPos);
                        }
                    }
                }
            } else if ("west".equals(direction)) {
                for(int x = 0; x < sizeX; x++) {
                    for(int y = 0; y < sizeY; y++) {
                        for(int z = sizeZ; z > 0; z--) {
                            currentPos = new Vector(posX + z - sizeZ, posY + y, posZ + x - sizeX);
                            result.add(currentPos);
                        }
                    }
                }
            }
        } else {
            if ("north".equals(direction)) {
                for(int x = sizeX; x > 0; x--) {
                    for(int y = 0; y < sizeY; y++) {
                        for(int z = sizeZ; z > 0; z--) {
                            currentPos = new Vector(posX + z, posY + y, posZ + x - sizeX);
                            result.add(currentPos);
                        }
                    }
                }
            } else if ("south".equals(direction)) {
                for(int x = 0; x < sizeX; x++) {
                    for(int y = 0; y < sizeY; y++) {
                        for(int z = 0; z < sizeZ; z++) {
                            currentPos = new Vector(posX + z - sizeZ, posY + y, posZ + x);
                            result.add(currentPos);
                        }
                    }
                }
            } else if ("east".equals(direction)) {
                for(int x = 0; x < sizeX; x++) {
                    for(int y = 0; y < sizeY; y++) {
                        for(int z = sizeZ; z > 0; z--) {
                            currentPos = new Vector(posX + x, posY + y, posZ + z);
                            result.add(currentPos);
                        }
                    }
                }
            } else if ("west".equals(direction)) {
                for(int x = sizeX; x > 0; x--) {
                    for(int y = 0; y < sizeY; y++) {
                        for(int z = 0; z < sizeZ; z++) {
                            currentPos = new Vector(posX + x - sizeX, posY + y, posZ + z - sizeZ);
                            result.add(currentPos);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Paste the given building into the world.
     *
     * The blocks are placed over several server ticks (see {@link PasteTask}),
     * which keeps large builds from freezing the server. Block entity data
     * (command blocks, sign text, spawners, inventories, ...) is
     * applied after all blocks of a build are in place.
     *
     * @return {@code "scheduled"} if the paste is currently being placed,
     *         {@link #PASTE_BUSY} if the player already has a paste running or
     *         {@code "error-no-data"} if there is nothing to paste
     */
    public static String pasteCurrentBuilding(String uuid, World world, Vector pos, Vector sizeArg, String uploadDirection,
                                              List<Object> blockIDs, List<String> blockData, JsonObject blockNBT, String direction,
                                              String pasteModifier, boolean undoPaste, boolean isConstructing) {
        Debug.Log("Start pasting");
        // Checked before any state changes, so a second request leaves the running paste and its
        // undo data alone.
        if (activePastes.contains(uuid)) {
            return PASTE_BUSY;
        }
        Vector size;
        List<Object> ids;
        List<String> data;
        JsonObject nbt;
        // If undo, the block arguments that are passed to the function do not matter
        // They are replaced by the ones saved during the last paste
        if (!undoPaste) {
            size = sizeArg;
            ids = blockIDs;
            data = blockData;
            nbt = blockNBT;
        } else {
            // The saved entries follow the last paste's placement order, so index i matches a
            // position only when pos and both directions are the same as for that paste.
            size = Variables.GetLastBlockSize(uuid);
            ids = Variables.GetLastBlockIDs(uuid);
            data = Variables.GetLastBlockData(uuid);
            nbt = Variables.GetLastBlockNBT(uuid);
        }

        // check that we have valid data
        if (size == null || ids == null || data == null || world == null) {
            Debug.Warning("pasteCurrentBuilding: no previous data for undo.");
            return "error-no-data";
        }

        // From here the undo context of the earlier paste is replaced, and the fresh empty lists
        // below collect the blocks this paste overwrites.
        Variables.SetLastPos(uuid, pos);
        Variables.SetLastPasteDirection(uuid, direction);
        Variables.SetLastUploadDirection(uuid, uploadDirection);
        Variables.SetLastBlockSize(uuid, size);
        Variables.SetLastWorld(uuid, world.getUID());
        // During an undo, ids, data and nbt still refer to the old lists, so replacing the map
        // entries does not empty what is being restored.
        Variables.lastBlockIDs.put(uuid, new ArrayList<>());
        Variables.lastBlockData.put(uuid, new ArrayList<>());
        Variables.lastBlockNBT.put(uuid, new JsonObject());
        // Reset the observer lists of the player
        Variables.observerDirection.put(uuid, new ArrayList<>());
        Variables.observerLocation.put(uuid, new ArrayList<>());

        List<Vector> positions = buildPlacementOrder(pos, size, uploadDirection, direction);
        // The constructor looks up the online player and throws IllegalArgumentException if there
        // is none, before the UUID is marked as active.
        PasteTask pasteTask = new PasteTask(uuid, world, uploadDirection, direction, pasteModifier,
                isConstructing, undoPaste, positions, ids, data, nbt);
        // Marked before start so the check at the top rejects new requests from now until stop
        // removes the UUID.
        activePastes.add(uuid);
        pasteTask.start();
        return "scheduled";
    }

    /**
     * Places all blocks of one paste step by step over several server ticks,
     * so a single tick of the main thread is not put under too much load.
     */
    private static class PasteTask implements Runnable {

        private final String uuid;
        private final World world;
        private final String uploadDirection;
        private final String direction;
        private final String pasteModifier;
        private final boolean isConstructing;
        private final boolean isUndo;
        private final boolean trusted;
        private final List<Vector> positions;
        private final List<Object> ids;
        private final List<String> data;
        private final JsonObject nbt;
        /**
         * Counts per item of the blocks placed in construct mode; finish turns these counts into
         * /clear commands.
         */
        private final HashMap<String, Integer> usedMaterials = new HashMap<>();
        private final BlockEntityIndex blockEntities;
        /**
         * Block entity data waiting until all blocks are placed; applyPendingNbt empties it.
         */
        private final List<BlockEntityNbt.Pending> pendingNbt = new ArrayList<>();
        /**
         * Next position to handle. It persists between ticks, so each run continues where the last
         * one stopped.
         */
        private int index = 0;
        private final Player player;
        /**
         * Assigned by start and cancelled by stop.
         */
        private BukkitTask task;
        /**
         * Sum of the values returned by BlockEntityNbt.apply; finish tells the player when it is
         * above zero.
         */
        private int droppedOpOnly;

        PasteTask(String uuid, World world, String uploadDirection, String direction, String pasteModifier,
                  boolean isConstructing, boolean isUndo, List<Vector> positions,
                  List<Object> ids, List<String> data, JsonObject nbt) {
            this.uuid = uuid;
            this.world = world;
            this.uploadDirection = uploadDirection;
            this.direction = direction;
            this.pasteModifier = pasteModifier;
            this.isConstructing = isConstructing;
            this.isUndo = isUndo;
            this.positions = positions;
            this.ids = ids;
            this.data = data;
            this.nbt = nbt;
            // A new index for each paste, built on the target world.
            this.blockEntities = new BlockEntityIndex(world);
            this.player = getPlayerByUuid(uuid);
            // Block entity data of blocks that are normally not obtainable
            // (command blocks, spawners, ...) is only applied for trusted
            // pastes: undos and pastes by operators
            this.trusted = isUndo || (player != null && player.isOp());
        }

        void start() {
            // Delay 0 and period 1: run is called every tick until stop cancels the task.
            task = Bukkit.getScheduler().runTaskTimer(getPlugin(), this, 0L, 1L);
        }

        @Override
        public void run() {
            // Checked every tick. When the player leaves, finish is not run, so no observers are
            // placed and no items are cleared.
            if (player == null || !player.isOnline()) {
                Debug.Warning("PasteTask canceled: player offline.");
                // Apply the block data collected so far before stopping
                applyPendingNbt();
                stop();
                return;
            }
            int total = positions.size();
            int blocksThisTick = 0;
            try {
                // Caps the work per tick: 50,000 positions take three runs of 20,000, 20,000 and
                // 10,000, and finish comes in the third.
                while (index < total && blocksThisTick < BLOCKS_PER_TICK) {
                    // index is advanced before the block is handled, so after an exception the
                    // logged number is one past the failing position.
                    int i = index++;
                    Vector currentPos = positions.get(i);
                    // Ids read from JSON may be numbers such as 12.0; toString gives "12.0", and
                    // getBlockByIdOrName rounds it to index 12.
                    String blockName = getBlockByIdOrName(ids.get(i).toString());
                    String nbtData = null;
                    // NBT is keyed by the decimal position index, the same scheme addToLastBlocks
                    // uses for undo data.
                    if (nbt != null && nbt.has(Integer.toString(i))) {
                        // It needs to be getAsString since nbt.get wraps the value in "
                        nbtData = nbt.get(Integer.toString(i)).getAsString();
                    }
                    boolean placed;
                    if (isConstructing) {
                        // Each placed block uses one item of getItemFromBlock's result. The stored
                        // count goes down at once, so later blocks in the same paste see the lower
                        // stock: with 3 stone and 5 stone positions, the first 3 are placed and
                        // the last 2 are only backed up.
                        String itemFromBlock = getItemFromBlock(blockName);
                        HashMap<String, Integer> playerItems = Variables.GetPlayerItems(uuid);
                        Integer amount = playerItems.get(itemFromBlock);
                        if (amount != null && amount > 0) {
                            // When setBlock returns false, for example because the same block is
                            // already there, no item is used.
                            placed = setBlock(world, uuid, currentPos, blockName, data.get(i), uploadDirection, direction, pasteModifier, isUndo, blockEntities);
                            if (placed) {
                                Variables.MergePlayerItem(uuid, itemFromBlock, -1);
                                usedMaterials.merge(itemFromBlock, 1, Integer::sum);
                            }
                        } else {
                            // Missing item: only remember the current block for an undo
                            addToLastBlocks(world, uuid, currentPos, blockEntities);
                            placed = false;
                        }
                    } else {
                        placed = setBlock(world, uuid, currentPos, blockName, data.get(i), uploadDirection, direction, pasteModifier, isUndo, blockEntities);
                    }
                    // Apply the block data once all blocks are in place,
                    // and only for blocks that were actually placed
                    if (placed && nbtData != null && !nbtData.isEmpty()) {
                        pendingNbt.add(new BlockEntityNbt.Pending(
                                currentPos.getBlockX(), currentPos.getBlockY(), currentPos.getBlockZ(), nbtData));
                    }
                    blocksThisTick++;
                }
            } catch (RuntimeException ex) {
                // log the error and stop the paste
                getPlugin().getLogger().log(Level.WARNING, "Paste aborted after an error at block " + index, ex);
                stop();
                return;
            }
            // finish runs in the same tick as the last batch, and the finally makes sure stop also
            // runs when finish throws, so the player is not left marked as pasting.
            if (index >= total) {
                try {
                    finish();
                } finally {
                    stop();
                }
            }
        }

        private void stop() {
            if (task != null) {
                task.cancel();
            }
            // After this, isPasting is false and a new paste can start.
            activePastes.remove(uuid);
        }

        /**
         * Errors are logged and not passed on, so finish goes on to observers and item clearing.
         * The finally clears the queue so the same data is never applied twice.
         */
        private void applyPendingNbt() {
            if (pendingNbt.isEmpty()) {
                return;
            }
            try {
                droppedOpOnly += BlockEntityNbt.apply(world, pendingNbt, trusted);
            } catch (RuntimeException ex) {
                getPlugin().getLogger().log(Level.WARNING,
                        "Could not load the block data of " + pendingNbt.size() + " pasted blocks", ex);
            } finally {
                pendingNbt.clear();
            }
        }

        /**
         * Block entity data is applied first, then observers are set over the placed blocks, then
         * the used items are cleared.
         */
        private void finish() {
            Debug.Log("PasteTask finished, placing observers and clearing items if needed.");
            applyPendingNbt();
            if (droppedOpOnly > 0) {
                player.sendMessage(ChatColor.GRAY + "Command blocks, spawners and similar blocks were pasted "
                        + "without their data. Only operators can paste those");
            }
            List<Location> observerLocations = Variables.GetObserverLocation(uuid);
            List<BlockFace> observerDirections = Variables.GetObserverDirection(uuid);
            // observerDirections is read at the same index, so both lists have to stay the same
            // length and order.
            for (int j = 0; j < observerLocations.size(); j++) {
                Location loc = observerLocations.get(j);
                // Observers from another world or outside the world's height range are skipped
                // instead of being placed.
                if (loc == null || loc.getWorld() == null || !loc.getWorld().equals(world)) {
                    continue;
                }
                int y = loc.getBlockY();
                if (y < world.getMinHeight() || y >= world.getMaxHeight()) {
                    continue;
                }
                BlockData bd = Material.OBSERVER.createBlockData();
                // Observer block data is Directional, so the facing is applied; the else branch
                // sets a plain observer without a facing.
                if (bd instanceof Directional dir) {
                    dir.setFacing(observerDirections.get(j));
                    world.getBlockAt(loc).setBlockData(dir, false);
                } else {
                    world.getBlockAt(loc).setType(Material.OBSERVER, false);
                }
            }
            // Remove the used building blocks from the player's inventory
            if (isConstructing) {
                for (String item : usedMaterials.keySet()) {
                    Integer amount = usedMaterials.get(item);
                    if (amount != null && amount > 0) {
                        // Runs /clear as the console, which removes up to amount matching items,
                        // for example "clear <name> minecraft:stone 12".
                        String command = "clear " + player.getName() + " " + item + " " + amount;
                        Bukkit.dispatchCommand(Bukkit.getServer().getConsoleSender(), command);
                    }
                }
            }
        }
    }

    /**
     * Returns the facing direction found in the data, rotated from the upload
     * to the paste direction
     *
     * @param thisData The raw data from getData
     * @return The rotated direction, the data itself if it has no facing, or "" for null data
     */
    public static String rotateBlock(String thisData, String uploadDirection, String pasteDirection, Boolean returnDirection) {
        // Returns only the rotated facing word, not the full data: "[facing=east,half=top]" with
        // upload north and paste south gives "west". Data without "facing=" comes back unchanged,
        // and null gives "".
        if (thisData != null) {
            if (thisData.contains("facing=") && thisData.length() >= 11) {
                String blockDirection = thisData.substring(thisData.indexOf("facing=") + 7);
                if (blockDirection.contains(",")) {
                    blockDirection = blockDirection.substring(0, blockDirection.indexOf(","));
                } else {
                    blockDirection = blockDirection.substring(0, blockDirection.indexOf("]"));
                }
                return calculateBlockRotation(blockDirection, pasteDirection, uploadDirection);
            }
            else {
                return thisData;
            }
        }
        return "";
    }
    /**
     * Rewrites every direction-bearing state of a bracketed data string for a turn of diff degrees
     * and keeps all other properties in their order. Null, empty and non-bracketed data come back
     * unchanged.
     */
    public static String rotateBlock(String thisData, String uploadDirection, String pasteDirection) {
        // Handle empty data
        if (thisData == null || thisData.isEmpty()) {
            return thisData;
        }

        // Extract properties from the data string (format: "[property1=value1,property2=value2,...]")
        if (thisData.startsWith("[") && thisData.endsWith("]")) {
            String inner = thisData.substring(1, thisData.length() - 1).trim();
            if (inner.isEmpty()) {
                return thisData;
            }

            // Parse properties into a map
            Map<String, String> props = new LinkedHashMap<>();
            String[] parts = inner.split(",");
            for (String part : parts) {
                part = part.trim();
                if (!part.isEmpty()) {
                    int eq = part.indexOf('=');
                    // Entries without "=" or with nothing before it are dropped from the rebuilt
                    // string.
                    if (eq > 0) {
                        String key = part.substring(0, eq);
                        String value = part.substring(eq + 1);
                        props.put(key, value);
                    }
                }
            }

            // Get rotation offset
            int uploadDeg = facingToDegrees(uploadDirection);
            int pasteDeg = facingToDegrees(pasteDirection);
            // For the four known directions this is 0, 90, 180 or 270; an unknown direction counts
            // as north. Upload east (90) and paste north (0) give (360 + 0 - 90) % 360 = 270.
            int diff = (360 + pasteDeg - uploadDeg) % 360;

            // Rotate "facing" property if present
            if (props.containsKey("facing")) {
                String facing = props.get("facing");
                String rotatedFacing = calculateBlockRotation(facing, pasteDirection, uploadDirection);
                props.put("facing", rotatedFacing);
            }

            // Rotate direction-based connections
            String[] dirKeys = {"north", "east", "south", "west"};
            Map<String, Boolean> originalBoolConnections = new LinkedHashMap<>();
            Map<String, String> originalHeightConnections = new LinkedHashMap<>();
            for (String dir : dirKeys) {
                String value = props.get(dir);
                if (value != null) {
                    String lowerVal = value.toLowerCase(Locale.ROOT);
                    // Values in neither group, such as numbers, stay in props unchanged; moved
                    // keys are put back later and so end up after the untouched ones.
                    if ("true".equals(lowerVal) || "false".equals(lowerVal)) {
                        originalBoolConnections.put(dir, Boolean.parseBoolean(lowerVal));
                        props.remove(dir); // Remove to set later based on rotated data
                    } else if ("none".equals(lowerVal) || "low".equals(lowerVal) || "tall".equals(lowerVal)
                            || "side".equals(lowerVal) || "up".equals(lowerVal)) {
                        originalHeightConnections.put(dir, lowerVal);
                        props.remove(dir); // Remove to set later based on rotated data
                    }
                }
            }

            // Apply rotation to boolean connections (e.g., fences)
            if (!originalBoolConnections.isEmpty()) {
                if (diff == 0) {
                    // No rotation needed, restore original values
                    for (Map.Entry<String, Boolean> e : originalBoolConnections.entrySet()) {
                        props.put(e.getKey(), Boolean.toString(e.getValue()));
                    }
                } else {
                    // Rotate boolean connections
                    // Initialize rotatedBool with all directions set to false
                    Map<String, Boolean> rotatedBool = new LinkedHashMap<>();
                    for (String d : dirKeys) {
                        rotatedBool.put(d, Boolean.FALSE);
                    }
                    // For each true connection, rotate its position
                    for (Map.Entry<String, Boolean> e : originalBoolConnections.entrySet()) {
                        if (!e.getValue()) continue; // Skip false connections
                        String dir = e.getKey();
                        int dirDeg = facingToDegrees(dir);
                        int rotatedDeg = (360 + dirDeg + diff) % 360;
                        String rotatedDir = degreesToFacing(rotatedDeg);
                        if (rotatedBool.containsKey(rotatedDir)) {
                            rotatedBool.put(rotatedDir, Boolean.TRUE);
                        }
                    }
                    // Set rotated boolean values
                    for (Map.Entry<String, Boolean> e : rotatedBool.entrySet()) {
                        props.put(e.getKey(), Boolean.toString(e.getValue()));
                    }
                }
            }

            // Apply rotation to height connections (none/low/tall of walls, none/side/up of redstone)
            if (!originalHeightConnections.isEmpty()) {
                if (diff == 0) {
                    // No rotation needed, restore original values
                    for (Map.Entry<String, String> e : originalHeightConnections.entrySet()) {
                        props.put(e.getKey(), e.getValue());
                    }
                } else {
                    // Rotate height connections
                    Map<String, String> rotatedHeight = new LinkedHashMap<>();
                    for (Map.Entry<String, String> e : originalHeightConnections.entrySet()) {
                        String dir = e.getKey();
                        String height = e.getValue();
                        int dirDeg = facingToDegrees(dir);
                        int rotatedDeg = (360 + dirDeg + diff) % 360;
                        String rotatedDir = degreesToFacing(rotatedDeg);
                        rotatedHeight.put(rotatedDir, height);
                    }
                    // Set rotated height values
                    for (Map.Entry<String, String> e : rotatedHeight.entrySet()) {
                        props.put(e.getKey(), e.getValue());
                    }
                }
            }

            // Rotate axis property (e.g., for logs: x <-> z rotate when diff is 90 or 270)
            if (props.containsKey("axis")) {
                String axis = props.get("axis");
                if (axis != null) {
                    String axisLower = axis.toLowerCase(Locale.ROOT);
                    // Only quarter turns swap x and z; y and half turns keep the axis, and the
                    // value is stored in lower case either way.
                    if (!"y".equals(axisLower) && diff % 180 != 0) {
                        // Swap x and z axes for 90 or 270 degree rotations
                        if ("x".equals(axisLower)) axisLower = "z";
                        else if ("z".equals(axisLower)) axisLower = "x";
                    }
                    props.put("axis", axisLower);
                }
            }

            // Signs, banners and heads turn in 16 steps, 4 to a quarter turn: rotation 8 with a
            // diff of 180 becomes 0.
            if (props.containsKey("rotation")) {
                // diff / 90 * 4 gives 4, 8 or 12 steps: rotation 14 with diff 90 becomes (14 + 4)
                // % 16 = 2.
                props.put("rotation", Integer.toString((Integer.parseInt(props.get("rotation")) + diff / 90 * 4) % 16));
            }

            // Rail shapes and crafter orientations name directions too; other words stay. Rails
            // put north or south first, so a turned north_east, east_south, becomes south_east.
            for (String key : new String[]{"shape", "orientation"}) {
                if (!props.containsKey(key)) continue;
                // Each underscore-separated word is rotated alone, and words that are not compass
                // names stay: "ascending_east" with diff 90 becomes "ascending_south", and
                // "north_up" becomes "east_up".
                String[] words = props.get(key).split("_");
                for (int w = 0; w < words.length; w++) {
                    words[w] = calculateBlockRotation(words[w], pasteDirection, uploadDirection);
                }
                String value = String.join("_", words);
                // A rail "south_west" with diff 90 becomes "west_north" and is turned round here
                // into "north_west".
                if (key.equals("shape") && value.matches("(east|west)_(north|south)|south_north|west_east")) {
                    value = words[1] + "_" + words[0];
                }
                props.put(key, value);
            }

            // Reconstruct the data string
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            boolean first = true;
            for (Map.Entry<String, String> e : props.entrySet()) {
                if (!first) sb.append(",");
                first = false;
                sb.append(e.getKey()).append("=").append(e.getValue());
            }
            sb.append("]");
            return sb.toString();
        }
        return thisData;
    }

    /**
     * Only the four horizontal names are rotated; "up", "down" and any other text come back
     * unchanged. Block north with upload west (270) and paste north (0) gives 0 + (0 - 270) =
     * -270, and adding 360 gives 90, "east". The sum is never below -270, so the +360 keeps it
     * non-negative.
     */
    public static String calculateBlockRotation(String blockDir, String pasteDir, String uploadDir) {
        List<String> possibleBlockDirections = Arrays.asList("north", "south", "east", "west");
        if (possibleBlockDirections.contains(blockDir)) {
            Integer uploadDirectionInDegrees = facingToDegrees(uploadDir);
            Integer pasteDirectionInDegrees = facingToDegrees(pasteDir);
            Integer differenceUploadPasteDirection = pasteDirectionInDegrees - uploadDirectionInDegrees;
            Integer result = (360 + (facingToDegrees(blockDir) + differenceUploadPasteDirection)) % 360;
            return degreesToFacing(result);
        } else {
            return blockDir;
        }
    }

    /**
     * Clockwise from north in steps of 90. A null facing throws NullPointerException, and any
     * other text counts as 0.
     */
    public static Integer facingToDegrees(String facing) {
        if (facing.equals("north")) {
            return 0;
        } else if (facing.equals("east")) {
            return 90;
        } else if (facing.equals("south")) {
            return 180;
        } else if (facing.equals("west")) {
            return 270;
        }
        // No rotation is passend, return 0
        Debug.Log("No rotation is passend, return 0");
        return 0;
    }

    /**
     * Only the exact values 0, 90, 180 and 270 map to a direction; any other number gives north.
     */
    public static String degreesToFacing(Integer degrees) {
        if (degrees == 0) {
            return "north";
        } else if (degrees == 90) {
            return "east";
        } else if (degrees == 180) {
            return "south";
        } else if (degrees == 270) {
            return "west";
        }
        // Unknown angle, return "north"
        return "north";
    }

    /**
     * Bukkit yaw 0 means facing south, 90 west, 180 north and -90 or 270 east, with each direction
     * covering 45 degrees either side. Yaw -100 becomes 260 and gives east.
     */
    public static String getLookDirection(float playerYaw) {
        // Normalize the yaw to 0..360 degrees
        // This is then converted to north, east, south or west
        float yaw = playerYaw;
        if (yaw < 0) {
            yaw += 360;
        }
        if (yaw >= 315 || yaw < 45) {
            return "south";
        } else if (yaw < 135) {
            return "west";
        } else if (yaw < 225) {
            return "north";
        } else if (yaw < 315) {
            return "east";
        }
        return "north";
    }

    /**
     * id must be a valid index into blocksArray; a null id throws when it is unboxed.
     */
    public static String getBlockByID(Integer id) {
        return "minecraft:" + blocksArray[id];
    }
    // get the id of a block
    public static Integer getBlockIdByName(String name) {
        // Gives the index of a listed name, or null. addToLastBlocks passes bare lowercase names
        // such as "stone", for which the contains check and the indexOf lookup use the same
        // string. The list is scanned twice.
        if (Arrays.asList(blocksArray).contains(name)) {
            return Arrays.asList(blocksArray).indexOf(name.replace("minecraft:", ""));
        } else {
            return null;
        }
    }
    /**
     * Numeric strings are parsed as floats and rounded, so "12" and "12.0" both map to index 12.
     * Text such as "minecraft:stone" throws NumberFormatException and is returned unchanged. A
     * number outside the array throws ArrayIndexOutOfBoundsException, which is not caught here.
     */
    public static String getBlockByIdOrName(Object nameOrId) {
        try {
            return "minecraft:" + blocksArray[Math.round(Float.parseFloat(nameOrId.toString()))];
        } catch (NumberFormatException e) {
            return nameOrId.toString();
        }
    }
}
