package de.peldenix.buildpaste.placer;

import de.peldenix.buildpaste.firebase.Firebase;
import de.peldenix.buildpaste.items.BuildPlacerItem;
import de.peldenix.buildpaste.util.Functions;
import de.peldenix.buildpaste.util.Variables;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * The brain of the build placer item.
 *
 * Every online player gets an outline of their build area, and while holding the item a preview
 * of the loaded build that follows the block they look at. Left click loads the bound or selected
 * build and then places it; right click rotates a loaded build.
 */
public class BuildPlacerManager {

    /** Current state of a player's build placer. */
    public enum Status {
        /** Nothing loaded yet. */
        SELECTED,
        /** The build is being downloaded from Firebase. */
        LOADING,
        /** The build is loaded and ready to place. */
        LOADED,
        /** The player's accounts are not connected. */
        NOT_CONNECTED
    }

    /**
     * Per player placer state. It exists only while the player holds the placer or has clicked
     * with it, and getOrCreate always sets preview, so code reading it from the map never finds it
     * null.
     */
    private static class Session {
        Status status = Status.SELECTED;
        String direction = "north";
        Vector pos;
        boolean hasTarget;
        PreviewRenderer preview;
        long lastHintMillis;
        int ticks;
    }

    /** Scheduler period of the update loop, in ticks. */
    private static final long UPDATE_PERIOD_TICKS = 1L;
    /** Minimum time between repeated chat hints for the same player. */
    private static final long HINT_COOLDOWN_MS = 2_000L;
    /** Number of swings since the last click from which a click counts as part of a hold. */
    private static final int HELD_SWINGS = 6;
    /** Ticks after the last swing within which the swinging still counts as ongoing. */
    private static final int SWING_GAP_TICKS = 4;
    /** Ray trace distance for the preview: the server view distance in blocks, at least 16. */
    private static int previewRange() {
        // The view distance is in chunks of 16 blocks, so 10 gives 160 blocks. A view distance of
        // 0 still gives 16.
        return Math.max(16, Bukkit.getViewDistance() * 16);
    }

    private static final Object LOAD_LOCK = new Object();

    private static Plugin plugin;
    private static BukkitTask task;
    /**
     * These maps are touched only on the main thread. The async load reaches them only through the
     * runTask callback.
     */
    private static final Map<UUID, Session> sessions = new HashMap<>();
    private static final Map<UUID, SelectionRenderer> selections = new HashMap<>();
    private static final class Clicks {
        int swingsSinceClick;
        /**
         * Starting at half of Long.MIN_VALUE makes "tick - last" a large positive number without
         * overflowing, so a fresh state never counts as a recent swing or click.
         */
        long lastSwingTick = Long.MIN_VALUE / 2;
        long lastClickTick = Long.MIN_VALUE / 2;
    }
    /** Per player click bookkeeping for hold detection. */
    private static final Map<UUID, Clicks> clicks = new HashMap<>();
    /** Monotonic tick counter that the click timing is measured against. */
    private static long tickCount;

    /**
     * Starts the placer: logs which preview renderer is used, removes leftover preview entities
     * and schedules the update loop.
     */
    public static void start(Plugin owner) {
        plugin = owner;
        plugin.getLogger().info(Renderers.usesDisplays()
                ? "Previews are drawn with display entities"
                : "Previews are drawn with particles, this server has no display entities");
        // Tagged preview entities would otherwise stay in the world with no session to clear them.
        removeLeftoverEntities();
        // Runs on the main thread, every tick after a one tick delay.
        task = Bukkit.getScheduler().runTaskTimer(plugin, BuildPlacerManager::tick, UPDATE_PERIOD_TICKS, UPDATE_PERIOD_TICKS);
    }

    /** Stops the update loop and clears all previews and selection outlines. */
    public static void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        for (Session session : sessions.values()) {
            session.preview.clear();
        }
        sessions.clear();
        for (SelectionRenderer selection : selections.values()) {
            selection.clear();
        }
        selections.clear();
        clicks.clear();
    }

    /** Removes preview entities left behind in any loaded world. */
    private static void removeLeftoverEntities() {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getScoreboardTags().contains(PreviewRenderer.TAG)) {
                    entity.remove();
                }
            }
        }
    }

    /** Left click with the placer: load the selected build, or place the previewed one. */
    public static void onLeftClick(Player player) {
        // Clicks that are part of a held button (for example while mining) are ignored.
        if (isHeldClick(player)) {
            return;
        }
        if (!Functions.checkPermissions(player, "paste")) {
            return;
        }
        Session session = getOrCreate(player);
        switch (session.status) {
            case LOADED -> place(player, session);
            case LOADING -> hint(player, session, ChatColor.GRAY + "The build is still loading...");
            case SELECTED, NOT_CONNECTED -> load(player, session);
        }
    }

    /** Right click with the placer: rotate a loaded build, otherwise start loading it. */
    public static void onRightClick(Player player) {
        if (!Functions.checkPermissions(player, "paste")) {
            return;
        }
        Session session = getOrCreate(player);
        if (session.status == Status.LOADED) {
            // Rotates by a quarter turn. The modulo wraps 270 + 90 = 360 back to 0.
            session.direction = Functions.degreesToFacing((Functions.facingToDegrees(session.direction) + 90) % 360);
            sendActionBar(player, session);
        } else if (session.status != Status.LOADING) {
            load(player, session);
        }
    }

    /** Removes all preview state of a disconnecting player. */
    public static void onQuit(Player player) {
        endSession(player);
        clicks.remove(player.getUniqueId());
        SelectionRenderer selection = selections.remove(player.getUniqueId());
        if (selection != null) {
            selection.clear();
        }
    }

    /** Records one arm swing of a player for hold detection. */
    public static void onSwing(Player player) {
        Clicks state = clicks.computeIfAbsent(player.getUniqueId(), id -> new Clicks());
        state.swingsSinceClick++;
        state.lastSwingTick = tickCount;
    }

    /** Decides whether the current click is part of a button hold rather than a click. */
    private static boolean isHeldClick(Player player) {
        Clicks state = clicks.computeIfAbsent(player.getUniqueId(), id -> new Clicks());
        boolean held = isHeld(state.swingsSinceClick, state.lastSwingTick, state.lastClickTick,
                tickCount);
        // Every click lands here, so the counters are simply reset for the next hold.
        state.swingsSinceClick = 0;
        state.lastClickTick = tickCount;
        return held;
    }

    /**
     * A click counts as held when enough swings happened since the last click and the swinging
     * is still ongoing, or when it follows the previous click within one tick.
     */
    static boolean isHeld(int swingsSinceClick, long lastSwingTick, long lastClickTick, long tick) {
        // Example: 6 swings since the last click, last swing at tick 100 and a click at tick 103
        // give 3 <= 4, so the click is held. A click at tick 101 after one at tick 100 is held
        // whatever the swing count.
        boolean swingingUpToNow = tick - lastSwingTick <= SWING_GAP_TICKS;
        return (swingsSinceClick >= HELD_SWINGS && swingingUpToNow)
                || tick - lastClickTick <= 1;
    }

    /**
     * Resets the placer of a player to the selected state after a build was bound. Sessions that
     * are still loading are left alone.
     */
    public static void onBuildBound(Player player) {
        Session session = sessions.get(player.getUniqueId());
        // A loading session is skipped because onLoaded will set its status when the load
        // finishes.
        if (session == null || session.status == Status.LOADING) {
            return;
        }
        session.status = Status.SELECTED;
        session.pos = null;
        session.hasTarget = false;
        session.preview.clear();
        sendActionBar(player, session);
    }

    /** Hides the selection and preview of a player changing worlds. */
    public static void onWorldChange(Player player) {
        SelectionRenderer selection = selections.get(player.getUniqueId());
        if (selection != null) {
            selection.clear();
        }
        Session session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.preview.clear();
            session.pos = null;
            session.hasTarget = false;
        }
    }

    private static void tick() {
        tickCount++;
        // Drop sessions and outlines of players who are no longer online.
        for (Iterator<Map.Entry<UUID, Session>> it = sessions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, Session> entry = it.next();
            Player p = Bukkit.getPlayer(entry.getKey());
            if (p == null || !p.isOnline()) {
                entry.getValue().preview.clear();
                it.remove();
            }
        }
        selections.entrySet().removeIf(e -> {
            Player p = Bukkit.getPlayer(e.getKey());
            if (p == null || !p.isOnline()) {
                e.getValue().clear();
                return true;
            }
            return false;
        });
        for (Player player : Bukkit.getOnlinePlayers()) {
            String uuid = player.getUniqueId().toString();

            // The selection outline is drawn always, so the build area is visible without
            // having to hold anything.
            selections.computeIfAbsent(player.getUniqueId(), k -> Renderers.newSelection(plugin, player))
                    .update(Variables.GetPos1(uuid), Variables.GetPos2(uuid));

            // Putting the placer away ends the session and discards its status. The next hold
            // starts again at SELECTED.
            boolean holding = BuildPlacerItem.IsBuildPlacer(player.getInventory().getItemInMainHand());
            Session session = sessions.get(player.getUniqueId());
            if (!holding) {
                if (session != null) {
                    endSession(player);
                }
                continue;
            }
            if (session == null) {
                session = getOrCreate(player);
            }

            if (session.status == Status.LOADED) {
                updatePreview(player, session);
            }

            // Resend the action bar every 10 ticks.
            session.ticks++;
            // ticks starts at 0, so the bar is sent on the first held tick and then on ticks 11,
            // 21 and so on.
            if (session.ticks % 10 == 1) {
                sendActionBar(player, session);
            }
        }
    }

    /** Ray traces the look direction and positions the preview according to the facing direction. */
    private static void updatePreview(Player player, Session session) {
        String uuid = player.getUniqueId().toString();
        Vector size = Variables.GetBuildSize(uuid);
        List<Object> ids = Variables.GetBuildIDs(uuid);
        List<String> data = Variables.GetBuildData(uuid);
        String uploadDirection = Variables.GetBuildDirection(uuid);
        // The data is read fresh every tick, so a build cleared elsewhere drops the player back to
        // SELECTED.
        if (size == null || ids == null || data == null || ids.isEmpty()) {
            // Guards the preview against a build that somehow lost its data.
            session.status = Status.SELECTED;
            session.preview.clear();
            return;
        }

        Location eye = player.getEyeLocation();
        // Fluids are ignored and passable blocks are skipped, so the preview lands on solid blocks
        // behind water or grass.
        RayTraceResult ray = player.getWorld().rayTraceBlocks(eye, eye.getDirection(), previewRange(), FluidCollisionMode.NEVER, true);
        Block target = ray == null ? null : ray.getHitBlock();
        if (target == null) {
            // Nothing in reach: no target until the player looks at a block again.
            session.hasTarget = false;
            // The last pos and preview are kept. hasTarget alone makes place refuse the click.
            return;
        }

        session.hasTarget = true;
        session.pos = computePastePosition(target, size, uploadDirection, session.direction);
        Vector anchor = new Vector(target.getX(), target.getY(), target.getZ());
        session.preview.update(anchor, session.pos, session.direction, size, uploadDirection, ids, data);
        session.preview.updateAim(eye, ray.getHitPosition(), ray.getHitBlockFace());
    }

    /**
     * Computes the paste position for the hit block, depending on the upload direction of the
     * build and the chosen facing direction. The build is placed one block above the hit block.
     */
    static Vector computePastePosition(Block hit, Vector size, String uploadDirection, String direction) {
        // Example: size x 5 and z 3, upload "north", direction "north", hit block at x 10, z 20.
        // Then x = 10 - 2.5 = 7.5, floored to 7, and z = 20 + 1.5 = 21.5, floored to 21. Upload
        // directions other than north or south take the second branch, which swaps the roles of sx
        // and sz.
        double sx = size.getBlockX();
        double sz = size.getBlockZ();
        int hx = hit.getX();
        int hz = hit.getZ();
        double x;
        double z;
        if ("north".equals(uploadDirection) || "south".equals(uploadDirection)) {
            // Any direction other than east, south or west takes the default branch. A null
            // direction throws here, because a switch on a null String throws
            // NullPointerException.
            switch (direction) {
                case "east" -> {
                    x = hx - sz / 2.0 + 1.0;
                    z = hz - sx / 2.0;
                }
                case "south" -> {
                    x = hx + sx / 2.0 + 1.0;
                    z = hz - sz / 2.0 + 1.0;
                }
                case "west" -> {
                    x = hx + sz / 2.0;
                    z = hz + sx / 2.0 + 1.0;
                }
                default -> {
                    x = hx - sx / 2.0;
                    z = hz + sz / 2.0;
                }
            }
        } else {
            switch (direction) {
                case "east" -> {
                    x = hx - sx / 2.0 + 1.0;
                    z = hz - sz / 2.0;
                }
                case "south" -> {
                    x = hx + sz / 2.0 + 1.0;
                    z = hz - sx / 2.0 + 1.0;
                }
                case "west" -> {
                    x = hx + sx / 2.0;
                    z = hz + sz / 2.0 + 1.0;
                }
                default -> {
                    x = hx - sz / 2.0;
                    z = hz + sx / 2.0;
                }
            }
        }
        return new Vector(Math.floor(x), hit.getY() + 1, Math.floor(z));
    }

    /** Loads the bound or selected build asynchronously; loads run one at a time under LOAD_LOCK. */
    private static void load(Player player, Session session) {
        session.status = Status.LOADING;
        sendActionBar(player, session);
        String uuid = player.getUniqueId().toString();
        String cachedBuildId = Variables.GetBuildID(uuid);
        String boundBuildId = BuildPlacerItem.getBoundBuild(player.getInventory().getItemInMainHand());

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Firebase.BuildData build = null;
            String error = null;
            String buildId;
            // Only one load runs at a time across all players, because every download and lookup
            // is done under this lock.
            synchronized (LOAD_LOCK) {
                // The build bound to the item takes precedence over the selected one; an
                // already cached build is not downloaded again.
                buildId = boundBuildId != null ? boundBuildId : Firebase.getSelectedBuildingID(uuid);
                // Null, empty and the "error" value all count as accounts not being connected.
                if (buildId == null || buildId.equals("error") || buildId.isEmpty()) {
                    error = "not-connected";
                } else if (!buildId.equals(cachedBuildId)) {
                    build = Firebase.fetchBuild(buildId);
                    if (build == null) {
                        error = "download failed";
                    }
                }
            }
            // Converts the block data off the main thread.
            Firebase.convertBlockData(build);

            // The lambda below can only capture effectively final locals.
            String fBuildId = buildId;
            Firebase.BuildData fBuild = build;
            String fError = error;
            // The result is handed back to the main thread, where the Bukkit API and the plain
            // HashMaps of this class are used.
            Bukkit.getScheduler().runTask(plugin, () -> onLoaded(player, fBuildId, fBuild, fError));
        });
    }

    private static void onLoaded(Player player, String buildId, Firebase.BuildData build, String error) {
        // The session may have ended while loading, for example because the item was put away. The
        // result is then dropped and the build is not applied.
        Session session = sessions.get(player.getUniqueId());
        if (session == null || !player.isOnline()) {
            return;
        }
        // This is checked before the generic error, so it gets the connect message and the
        // NOT_CONNECTED status.
        if ("not-connected".equals(error)) {
            session.status = Status.NOT_CONNECTED;
            Functions.sendNotConnectedMessage(player);
            return;
        }
        if (error != null) {
            session.status = Status.SELECTED;
            player.sendMessage(ChatColor.RED + "Could not load the build (" + error + "). Try again.");
            return;
        }
        String uuid = player.getUniqueId().toString();
        if (build != null) {
            Firebase.applyBuild(uuid, buildId, build);
        }
        Vector size = Variables.GetBuildSize(uuid);
        List<Object> ids = Variables.GetBuildIDs(uuid);
        if (size == null || ids == null || ids.isEmpty()) {
            session.status = Status.SELECTED;
            player.sendMessage(ChatColor.RED + "The selected build has no block data.");
            return;
        }
        // Starting direction: the way the player looks.
        session.direction = Functions.getLookDirection(player.getLocation().getYaw());
        // Clears the target left over from an earlier build, so nothing is placed before the next
        // tick has traced a new position.
        session.pos = null;
        session.hasTarget = false;
        session.preview.clear();
        session.status = Status.LOADED;
    }

    private static void place(Player player, Session session) {
        // pos and hasTarget come from the last updatePreview. When the ray last hit nothing, pos
        // is stale but hasTarget is false, so the click is refused.
        if (!session.hasTarget || session.pos == null) {
            hint(player, session, ChatColor.GRAY + "Look at a block to place the build there.");
            return;
        }
        String uuid = player.getUniqueId().toString();
        Vector size = Variables.GetBuildSize(uuid);
        if (size == null) {
            session.status = Status.SELECTED;
            return;
        }
        // The paste gets a copy, so the session position is not tied to what the paste does with
        // it.
        String result = Functions.pasteCurrentBuilding(
                uuid,
                player.getWorld(),
                session.pos.clone(),
                size,
                Variables.GetBuildDirection(uuid),
                Variables.GetBuildIDs(uuid),
                Variables.GetBuildData(uuid),
                Variables.GetBuildNBT(uuid),
                session.direction,
                Variables.suggestion,
                false,
                false
        );
        if (Functions.PASTE_BUSY.equals(result)) {
            hint(player, session, ChatColor.RED + Functions.PASTE_BUSY_MESSAGE);
            return;
        }
        // This counts the whole bounding box. Example: a 5 x 4 x 3 build reports 60 blocks.
        int blocks = size.getBlockX() * size.getBlockY() * size.getBlockZ();
        player.spigot().sendMessage(Functions.pastedMessage(uuid, blocks));
    }

    private static Session getOrCreate(Player player) {
        Session session = sessions.get(player.getUniqueId());
        if (session == null) {
            session = new Session();
            session.preview = Renderers.newPreview(plugin, player);
            sessions.put(player.getUniqueId(), session);
        }
        return session;
    }

    private static void endSession(Player player) {
        Session session = sessions.remove(player.getUniqueId());
        if (session != null) {
            session.preview.clear();
        }
    }

    /** Throttled chat hint. */
    private static void hint(Player player, Session session, String message) {
        long now = System.currentTimeMillis();
        // lastHintMillis starts at 0, so the first hint is always shown.
        if (now - session.lastHintMillis < HINT_COOLDOWN_MS) {
            return;
        }
        session.lastHintMillis = now;
        player.sendMessage(message);
    }

    private static void sendActionBar(Player player, Session session) {
        String text = switch (session.status) {
            case LOADING -> "Loading build...";
            case LOADED ->
                    session.hasTarget
                            ? "Left click: place   Right click: rotate (" + session.direction + ")"
                            : "Look at a block to preview the build";
            case NOT_CONNECTED -> "Accounts not connected, see chat. Click again to retry";
            case SELECTED -> {
                boolean bound = BuildPlacerItem.getBoundBuild(player.getInventory().getItemInMainHand()) != null;
                yield "Build Placer: left click to load " + (bound ? "the bound build" : "your selected build");
            }
        };
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(ChatColor.GREEN + text));
    }
}
