/*
 * Holds per-player selection, build, paste and item state in static maps keyed by the player's
 * UUID string, along with the service URL and paste limits. CreatePlayerData fills every map with
 * a default for a joining player. ScheduleRemoval clears all of it through RemovePlayerData after
 * DATA_RETENTION_TICKS, unless the player joins again first; in that case the pending task is
 * cancelled and the old state is kept. The Add, Remove and Merge helpers call get(uuid) and then
 * mutate the result, so they need CreatePlayerData to have run for that UUID, or they throw
 * NullPointerException. Only mcnames is a ConcurrentHashMap; every other map is a plain HashMap.
 */
package de.peldenix.buildpaste.util;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class Variables {
    /**
     * Read once at class load from the buildpaste.url system property, falling back to the literal
     * default when the property is unset; it is public and non-final, so other code can reassign
     * it.
     */
    public static String url = System.getProperty("buildpaste.url", "https://schematic-host.example");
    public static String suggestion = "dontplaceair";

    /**
     * Player name by UUID string; this is the only value CreatePlayerData writes again when a
     * player rejoins within the retention window.
     */
    public static Map<String, String> mcnames = new ConcurrentHashMap<>();
    public static HashMap<String, String> buildIDs = new HashMap<>();
    public static HashMap<String, Location> pos1 = new HashMap<>();
    public static HashMap<String, Location> pos2 = new HashMap<>();
    public static HashMap<String, String> uploadedBuildID = new HashMap<>();
    public static HashMap<String, String> buildUploadDirection = new HashMap<>();
    public static HashMap<String, Vector> buildSize = new HashMap<>();
    public static HashMap<String, List<Object>> buildBlockIDs = new HashMap<>();
    public static HashMap<String, List<String>> buildBlockData = new HashMap<>();
    public static HashMap<String, JsonObject> buildNBT = new HashMap<>();
    public static HashMap<String, Integer> buildIncompatibleBlocks = new HashMap<>();
    public static HashMap<String, List<String>> buildIncompatibleExamples = new HashMap<>();
    /**
     * CreatePlayerData seeds these list maps with empty lists, and the Add helpers append to them,
     * so entries accumulate until the player's data is recreated or removed.
     */
    public static HashMap<String, List<Object>> lastBlockIDs = new HashMap<>();
    public static HashMap<String, List<String>> lastBlockData = new HashMap<>();
    public static HashMap<String, JsonObject> lastBlockNBT = new HashMap<>();
    public static HashMap<String, Vector> lastPos = new HashMap<>();
    public static HashMap<String, Vector> lastBlockSize = new HashMap<>();
    public static HashMap<String, String> lastPasteDirection = new HashMap<>();
    public static HashMap<String, String> lastUploadDirection = new HashMap<>();
    public static HashMap<String, UUID> lastWorld = new HashMap<>();
    public static HashMap<String, List<Location>> observerLocation = new HashMap<>();
    public static HashMap<String, List<BlockFace>> observerDirection = new HashMap<>();
    public static HashMap<String, HashMap<String, Integer>> playerItems = new HashMap<>();
    public static HashMap<String, HashMap<String, Integer>> buildBlocks = new HashMap<>();

    /**
     * Players holding each capability, stored as Player objects rather than UUID strings;
     * RemovePlayerData drops every entry whose UUID matches, so a player listed twice loses both
     * entries.
     */
    public static ArrayList<Player> permissions_paste = new ArrayList<>();

    public static ArrayList<Player> permissions_upload = new ArrayList<>();

    public static ArrayList<Player> permissions_construct = new ArrayList<>();

    public static int maxAllowedPasteBlocks = 5000000;
    /**
     * 72000 ticks is one hour at Bukkit's nominal 20 ticks per second; it is passed as the delay
     * to runTaskLater.
     */
    public static final long DATA_RETENTION_TICKS = 72000L;

    /**
     * Holds at most one task per UUID: ScheduleRemoval cancels any earlier entry before storing a
     * new one, and CreatePlayerData cancels and removes the entry on a rejoin.
     */
    private static final Map<String, BukkitTask> pendingRemovals = new HashMap<>();

    /**
     * Either resumes state kept by a pending removal or resets every per-player map to its empty
     * default.
     */
    public static void CreatePlayerData(Player player) {
        String mcname = player.getName();
        String uuid = player.getUniqueId().toString();

        // A rejoin before the scheduled removal ran keeps the existing data
        BukkitTask pending = pendingRemovals.remove(uuid);
        if (pending != null) {
            pending.cancel();
            // Only the name is written again; positions, build data, item counts and permission
            // list entries stay as they were.
            SetMcname(uuid, mcname);
            return;
        }

        // Fresh-join defaults: strings start empty; positions, sizes and buildNBT start null;
        // lists and count maps start empty; the incompatible count starts at 0. lastBlockNBT gets
        // an empty JsonObject rather than null, and lastWorld is removed instead of set, so
        // GetLastWorld returns null.
        SetBuildID(uuid, "");
        SetMcname(uuid, mcname);
        SetPos1(uuid, null);
        SetPos2(uuid, null);
        buildUploadDirection.put(uuid, "");
        buildSize.put(uuid, null);
        buildBlockIDs.put(uuid, new ArrayList<>());
        buildBlockData.put(uuid, new ArrayList<>());
        buildNBT.put(uuid, null);
        buildIncompatibleBlocks.put(uuid, 0);
        buildIncompatibleExamples.put(uuid, new ArrayList<>());
        lastBlockIDs.put(uuid, new ArrayList<>());
        lastBlockData.put(uuid, new ArrayList<>());
        lastBlockNBT.put(uuid, new JsonObject());
        lastPos.put(uuid, null);
        lastBlockSize.put(uuid, null);
        lastPasteDirection.put(uuid, null);
        lastUploadDirection.put(uuid, null);
        lastWorld.remove(uuid);
        uploadedBuildID.put(uuid, "");
        observerLocation.put(uuid, new ArrayList<>());
        observerDirection.put(uuid, new ArrayList<>());
        playerItems.put(uuid, new HashMap<>());
        buildBlocks.put(uuid, new HashMap<>());
    }

    /**
     * Replaces any earlier pending removal so two timers never run for the same UUID; the new task
     * fires after DATA_RETENTION_TICKS on the scheduler of the plugin returned by
     * Functions.getPlugin().
     */
    public static void ScheduleRemoval(Player player) {
        String uuid = player.getUniqueId().toString();
        BukkitTask earlier = pendingRemovals.remove(uuid);
        if (earlier != null) earlier.cancel();
        pendingRemovals.put(uuid, Bukkit.getScheduler().runTaskLater(
                Functions.getPlugin(),
                () -> {
                    // The task removes its own entry first, so a later CreatePlayerData finds no
                    // pending task and builds fresh defaults.
                    pendingRemovals.remove(uuid);
                    RemovePlayerData(uuid);
                },
                DATA_RETENTION_TICKS));
    }

    /**
     * Clears the player's data at once, without waiting for the retention delay.
     */
    public static void RemovePlayerData(Player player) {
        RemovePlayerData(player.getUniqueId().toString());
    }

    /**
     * Removes the UUID from every per-player map and from the three permission lists; removing an
     * absent key does nothing, so a repeated call or an unknown UUID has no further effect.
     */
    public static void RemovePlayerData(String uuid) {
        mcnames.remove(uuid);
        buildIDs.remove(uuid);
        pos1.remove(uuid);
        pos2.remove(uuid);
        uploadedBuildID.remove(uuid);
        buildUploadDirection.remove(uuid);
        buildSize.remove(uuid);
        buildBlockIDs.remove(uuid);
        buildBlockData.remove(uuid);
        buildNBT.remove(uuid);
        buildIncompatibleBlocks.remove(uuid);
        buildIncompatibleExamples.remove(uuid);
        lastBlockIDs.remove(uuid);
        lastBlockData.remove(uuid);
        lastBlockNBT.remove(uuid);
        lastPos.remove(uuid);
        lastBlockSize.remove(uuid);
        lastPasteDirection.remove(uuid);
        lastUploadDirection.remove(uuid);
        lastWorld.remove(uuid);
        observerLocation.remove(uuid);
        observerDirection.remove(uuid);
        playerItems.remove(uuid);
        buildBlocks.remove(uuid);

        // The lists store Player objects, so each entry is matched by comparing its UUID string
        // with the key.
        permissions_paste.removeIf(p -> p.getUniqueId().toString().equals(uuid));
        permissions_upload.removeIf(p -> p.getUniqueId().toString().equals(uuid));
        permissions_construct.removeIf(p -> p.getUniqueId().toString().equals(uuid));
    }

    public static void SetMcname(String uuid, String value){
        mcnames.put(uuid, value);
    }

    public static String GetMcname(String uuid){
        return mcnames.get(uuid);
    }

    public static void SetBuildID(String uuid, String value) {
        buildIDs.put(uuid, value);
    }

    public static String GetBuildID(String uuid){
        return buildIDs.get(uuid);
    }

    public static void SetPos1(String uuid, Location pos) {
        pos1.put(uuid, pos);
    }

    public static Location GetPos1(String uuid){
        return pos1.get(uuid);
    }

    public static void SetPos2(String uuid, Location pos){
        pos2.put(uuid, pos);
    }

    public static Location GetPos2(String uuid){
        return pos2.get(uuid);
    }

    public static void SetUploadedBuildID(String uuid, String id) {
        uploadedBuildID.put(uuid, id);
    }

    public static String GetUploadedBuildID(String uuid){
        return uploadedBuildID.get(uuid);
    }

    public static void SetBuildDirection(String uuid, String direction){
        buildUploadDirection.put(uuid, direction);
    }

    public static String GetBuildDirection(String uuid){
        return buildUploadDirection.get(uuid);
    }

    public static void SetBuildSize(String uuid, Vector size){
        buildSize.put(uuid, size);
    }

    public static Vector GetBuildSize(String uuid) {
        return buildSize.get(uuid);
    }

    public static void SetBuildIDs(String uuid, List<Object> blockIDs) {
        buildBlockIDs.put(uuid, blockIDs);
    }

    public static List<Object> GetBuildIDs(String uuid){
        return buildBlockIDs.get(uuid);
    }

    public static void SetBuildData(String uuid, List<String> blockData){
        buildBlockData.put(uuid, blockData);
    }

    public static List<String> GetBuildData(String uuid){
        return buildBlockData.get(uuid);
    }

    public static void SetBuildNBT(String uuid, JsonObject nbt){
        buildNBT.put(uuid, nbt);
    }

    public static JsonObject GetBuildNBT(String uuid){
        return buildNBT.get(uuid);
    }

    /**
     * Stores the count and the example list side by side; the list reference is kept as passed, so
     * later changes the caller makes to it show through.
     */
    public static void SetBuildIncompatibleBlocks(String uuid, int amount, List<String> examples){
        buildIncompatibleBlocks.put(uuid, amount);
        buildIncompatibleExamples.put(uuid, examples);
    }

    /**
     * A UUID with no entry yields 0 instead of a NullPointerException from unboxing null.
     */
    public static int GetBuildIncompatibleBlocks(String uuid){
        Integer amount = buildIncompatibleBlocks.get(uuid);
        return amount == null ? 0 : amount;
    }

    /**
     * For a missing UUID a new empty list is returned on each call and is not stored, so items
     * added to it are lost.
     */
    public static List<String> GetBuildIncompatibleExamples(String uuid){
        List<String> examples = buildIncompatibleExamples.get(uuid);
        return examples == null ? new ArrayList<>() : examples;
    }

    /**
     * Appends to the list CreatePlayerData created; for a UUID with no list, get returns null and
     * the call throws NullPointerException.
     */
    public static void AddLastBlockIDs(String uuid, Object item) {
        lastBlockIDs.get(uuid).add(item);
    }

    public static List<Object> GetLastBlockIDs(String uuid) {
        return lastBlockIDs.get(uuid);
    }

    public static void AddLastBlockData(String uuid, String item) {
        lastBlockData.get(uuid).add(item);
    }

    public static List<String> GetLastBlockData(String uuid){
        return lastBlockData.get(uuid);
    }

    public static void SetLastPos(String uuid, Vector pos){
        lastPos.put(uuid, pos);
    }

    public static Vector GetLastPos(String uuid) {
        return lastPos.get(uuid);
    }

    public static void SetLastBlockSize(String uuid, Vector size) {
        lastBlockSize.put(uuid, size);
    }

    public static Vector GetLastBlockSize(String uuid) {
        return lastBlockSize.get(uuid);
    }

    public static void SetLastPasteDirection(String uuid, String direction){
        lastPasteDirection.put(uuid, direction);
    }

    public static String GetLastPasteDirection(String uuid){
        return lastPasteDirection.get(uuid);
    }

    public static void SetLastUploadDirection(String uuid, String direction){
        lastUploadDirection.put(uuid, direction);
    }

    public static String GetLastUploadDirection(String uuid){
        return lastUploadDirection.get(uuid);
    }

    public static void SetLastWorld(String uuid, UUID world) {
        lastWorld.put(uuid, world);
    }

    public static UUID GetLastWorld(String uuid) {
        return lastWorld.get(uuid);
    }

    /**
     * This class has no setter for lastBlockNBT, so the stored object changes only through
     * mutation of the returned reference.
     */
    public static JsonObject GetLastBlockNBT(String uuid){
        return lastBlockNBT.get(uuid);
    }

    /**
     * Locations and directions go into two separate lists, so an index pairs a location with its
     * BlockFace only if both adders are called in the same order.
     */
    public static void AddObserverLocation(String uuid, Location location) {
        observerLocation.get(uuid).add(location);
    }

    public static List<Location> GetObserverLocation(String uuid) {
        return observerLocation.get(uuid);
    }

    public static void AddObserverDirection(String uuid, BlockFace direction) {
        observerDirection.get(uuid).add(direction);
    }

    public static List<BlockFace> GetObserverDirection(String uuid) {
        return observerDirection.get(uuid);
    }

    public static void SetPlayerItems(String uuid, HashMap<String, Integer> map){
        playerItems.put(uuid, map);
    }

    /**
     * Drops the item's whole count rather than decrementing it; like the other mutators, this
     * needs the map to exist.
     */
    public static void RemoveFromPlayerItems(String uuid, String item){
        playerItems.get(uuid).remove(item);
    }

    /**
     * HashMap.merge with Integer::sum adds amount to the stored count, or stores amount when the
     * item is absent: with 3 stored and amount 5, the count becomes 8. A null amount makes merge
     * throw NullPointerException.
     */
    public static void MergePlayerItem(String uuid, String item, Integer amount){
        playerItems.get(uuid).merge(item, amount, Integer::sum);
    }

    /**
     * Returns the live map, so a caller's changes write straight into the stored counts.
     */
    public static HashMap<String, Integer> GetPlayerItems(String uuid){
        return playerItems.get(uuid);
    }

    public static void SetBuildBlocks(String uuid, HashMap<String, Integer> map){
        buildBlocks.put(uuid, map);
    }

    public static void RemoveFromBuildBlocks(String uuid, String item){
        buildBlocks.get(uuid).remove(item);
    }

    /**
     * Adds one to the block's count on each call: absent becomes 1, and 1 becomes 2, so one call
     * per block tallies the totals.
     */
    public static void MergeBuildBlocks(String uuid, String block){
        buildBlocks.get(uuid).merge(block, 1, Integer::sum);
    }

    /**
     * Returns the live map, so edits by a caller change the stored tally directly.
     */
    public static HashMap<String, Integer> GetBuildBlocks(String uuid){
        return buildBlocks.get(uuid);
    }
}
