// Stand-in for a Minecraft server: worlds, players, plugin loading, events, commands and the console's lines.
package standin.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.TagStringIO;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer implements Server, PluginManager {
    private static final ThreadLocal<PluginDescriptionFile> LOADING = new ThreadLocal<>();
    public final Scheduler scheduler = new Scheduler(this);
    public final Structures structures = new Structures();
    private final Map<String, SWorld> worlds = new LinkedHashMap<>();
    private final Map<String, SPlayer> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<Registered> handlers = new ArrayList<>();
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Consumer<String> printer;
    private final Logger logger;
    private final Console console = new Console();
    private URLClassLoader jarLoader;
    boolean paced;
    int waitTicks;
    boolean stopped;

    private StandInServer(Consumer<String> printer) {
        this.printer = printer;
        this.logger = logger("Server");
    }

    /** Starts a server with the plugin whose plugin.yml the class loader has (its classes come from that loader). */
    public static StandInServer start(ClassLoader loader) {
        return boot(loader, loader.getResource("plugin.yml"), null);
    }

    /** Starts a server with the plugin in the given jar. */
    public static StandInServer start(File pluginJar) {
        return boot(null, jarUrl(pluginJar), null);
    }

    static URL jarUrl(File jar) {
        try {
            return jar.toURI().toURL();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** loader null: a class loader for the jar at url is made. printer null: lines are kept for takeOutput. */
    static synchronized StandInServer boot(ClassLoader loader, URL url, Consumer<String> printer) {
        if (Bukkit.getServer() != null) throw new IllegalStateException("A stand-in server is running already; stop() it first");
        StandInServer s = new StandInServer(printer);
        Bukkit.setServer(s);
        s.world("world");
        try {
            URL yml = url;
            if (loader == null) {
                s.jarLoader = new URLClassLoader(new URL[] {url}, StandInServer.class.getClassLoader());
                loader = s.jarLoader;
                yml = s.jarLoader.findResource("plugin.yml");
            }
            if (yml == null) throw new IllegalArgumentException("No plugin.yml found");
            s.load(loader, yml);
        } catch (RuntimeException | IOException | ReflectiveOperationException e) {
            s.logger.log(Level.SEVERE, "Could not load the plugin", e);
        }
        for (JavaPlugin p : new ArrayList<>(s.plugins)) s.enable(p);
        s.callEvent(new ServerLoadEvent(ServerLoadEvent.LoadType.STARTUP));
        s.logger.info("Done");
        return s;
    }

    private void load(ClassLoader loader, URL yml) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile desc;
        try (InputStream in = yml.openStream()) {
            desc = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin;
        LOADING.set(desc);
        try {
            plugin = (JavaPlugin) Class.forName(desc.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } finally {
            LOADING.remove();
        }
        // Each command is stored only under its own name, lowercased, and the aliases listed in
        // plugin.yml are not registered. In Bukkit, those aliases reach the command too.
        desc.getCommands().forEach((name, m) -> commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name,
                m.get("description") == null ? null : String.valueOf(m.get("description")),
                m.get("usage") == null ? null : String.valueOf(m.get("usage")), plugin)));
        plugins.add(plugin);
    }

    private void enable(JavaPlugin p) {
        p.getLogger().info("Enabling " + p.getDescription().getFullName());
        try {
            p.setEnabled(true);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + p.getDescription().getFullName(), e);
            disablePlugin(p);
        }
    }

    public static PluginDescriptionFile loadingDescription() { return LOADING.get(); }

    public static Logger pluginLogger(String name) { return ((StandInServer) Bukkit.getServer()).logger(name); }

    private Logger logger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String msg = r.getMessage();
                if (r.getParameters() != null && msg != null) msg = java.text.MessageFormat.format(msg, r.getParameters());
                if (r.getThrown() != null) {
                    msg += ": " + r.getThrown();
                    r.getThrown().printStackTrace();
                }
                out("[" + name + "] " + r.getLevel() + " " + ChatColor.stripColor(msg));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return l;
    }

    // ---- output ----

    void out(String line) {
        if (printer != null) printer.accept(line); else output.add(line);
    }

    void tell(String name, String text) {
        for (String line : ChatColor.stripColor(text).split("\n", -1)) out("[" + name + "] " + line);
    }

    /** Plain text of chat components, each clickable part followed by {ACTION value}. */
    static String plain(BaseComponent... components) {
        StringBuilder sb = new StringBuilder();
        for (BaseComponent c : components) plain(c, sb);
        return sb.toString();
    }

    private static void plain(BaseComponent c, StringBuilder sb) {
        if (c instanceof TextComponent t) sb.append(t.getText()); else if (c.getExtra() == null) sb.append(c.toPlainText());
        if (c.getExtra() != null) for (BaseComponent e : c.getExtra()) plain(e, sb);
        ClickEvent click = c.getClickEvent();
        if (click != null) sb.append('{').append(click.getAction()).append(' ').append(click.getValue()).append('}');
    }

    /** The lines printed since the last call. */
    public List<String> takeOutput() {
        synchronized (output) {
            List<String> out = new ArrayList<>(output);
            output.clear();
            return out;
        }
    }

    // ---- ticking ----

    /** Runs n server ticks on the calling thread. */
    public void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            long start = System.nanoTime();
            scheduler.tick();
            if (paced) sleepRest(start);
        }
    }

    static void sleepRest(long start) {
        long rest = 50_000_000L - (System.nanoTime() - start);
        if (rest > 0) {
            try {
                Thread.sleep(rest / 1_000_000L, (int) (rest % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Ticks until no async task runs, no one-shot task is due soon and no repeating task just started; false on timeout. */
    public boolean settle() { return settle(60_000); }

    public boolean settle(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end && !stopped) {
            if (!scheduler.busy()) return true;
            tick(1);
            if (!paced && scheduler.asyncRunning() > 0) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return !scheduler.busy();
    }

    /** Disables the plugin and ends the server, so a new one can start in this JVM. */
    public void stop() {
        if (stopped) return;
        for (SPlayer p : online()) quit(p);
        for (JavaPlugin p : new ArrayList<>(plugins)) disablePlugin(p);
        scheduler.shutdown();
        stopped = true;
        logger.info("Stopped");
        try {
            if (jarLoader != null) jarLoader.close();
        } catch (IOException ignored) {
            // nothing left to do
        }
        synchronized (StandInServer.class) {
            if (Bukkit.getServer() == this) Bukkit.setServer(null);
        }
    }

    // ---- server API ----

    public Logger getLogger() { return logger; }
    public SWorld world(String name) { return worlds.computeIfAbsent(name, n -> new SWorld(this, n)); }
    public SPlayer player(String name) { return players.get(name.toLowerCase(Locale.ROOT)); }
    List<SPlayer> online() { return new ArrayList<>(players.values()); }
    @Override
    public List<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(online()); }
    @Override
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }
    public World getWorld(String name) { return worlds.get(name); }

    public World getWorld(UUID uid) {
        for (SWorld w : worlds.values()) if (w.getUID().equals(uid)) return w;
        return null;
    }

    /** Unloads a world (its players go to the first world). */
    public boolean unloadWorld(String name) {
        SWorld w = worlds.get(name);
        if (w == null || w == worlds.values().iterator().next()) return false;
        // Players in the unloaded world are moved to 0.5, 64, 0.5 in the first world. Bukkit
        // instead refuses to unload a world that has players in it and returns false.
        for (SPlayer p : online()) if (p.getWorld() == w) p.teleport(spawn(getWorlds().get(0), p.getLocation()));
        worlds.remove(name);
        return true;
    }

    public Player getPlayer(UUID id) {
        for (SPlayer p : players.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public Player getPlayer(String name) {
        SPlayer exact = player(name);
        if (exact != null) return exact;
        // A partial name goes to the first player, in join order, whose name starts with it.
        // Bukkit instead picks, among all such players, the one whose name is closest in length to
        // the text given.
        for (SPlayer p : players.values()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) return p;
        return null;
    }

    boolean isOp(String name) { return ops.contains(name.toLowerCase(Locale.ROOT)); }

    void setOp(String name, boolean op) {
        if (op) ops.add(name.toLowerCase(Locale.ROOT)); else ops.remove(name.toLowerCase(Locale.ROOT));
    }

    /** plugin.yml defaults: op, not op, true, false; a permission nobody declared is for ops. */
    boolean hasPermission(CommandSender s, String permission) {
        // Only the defaults declared in plugin.yml decide here. Bukkit also applies permission
        // attachments and grants the child permissions of a granted permission, and neither
        // happens in this stub.
        for (JavaPlugin p : plugins) {
            String def = p.getDescription().permissionDefaults().get(permission);
            if (def != null) {
                return switch (def.toLowerCase(Locale.ROOT)) {
                    case "true" -> true;
                    case "false" -> false;
                    case "not op", "!op", "notop" -> !s.isOp();
                    default -> s.isOp();
                };
            }
        }
        return s.isOp();
    }

    List<String> viewers(SEntity e) {
        List<String> out = new ArrayList<>();
        for (SPlayer p : online()) if (p.canSee(e)) out.add(p.getName());
        return out;
    }

    public PluginCommand getPluginCommand(Plugin plugin, String name) {
        PluginCommand c = commands.get(name.toLowerCase(Locale.ROOT));
        return c != null && c.getPlugin() == plugin ? c : null;
    }

    // ---- plugin manager ----

    private record Registered(Plugin plugin, Object listener, Method method, EventHandler info) {
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler info = m.getAnnotation(EventHandler.class);
                if (info == null || m.isBridge() || m.isSynthetic()) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    logger.severe(plugin.getName() + " attempted to register an invalid EventHandler method signature " + m);
                    continue;
                }
                m.setAccessible(true);
                handlers.add(new Registered(plugin, Modifier.isStatic(m.getModifiers()) ? null : listener, m, info));
            }
        }
        handlers.sort(Comparator.comparing(r -> r.info.priority()));
    }

    public void callEvent(Event event) {
        // Events run on whichever thread calls this, with no check. Bukkit throws when a
        // synchronous event is called off the main thread or an asynchronous one on it.
        for (Registered r : new ArrayList<>(handlers)) {
            if (!r.method.getParameterTypes()[0].isInstance(event)) continue;
            if (r.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.method.invoke(r.listener, event);
            } catch (InvocationTargetException e) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.plugin.getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin p) || !p.isEnabled()) return;
        p.getLogger().info("Disabling " + p.getDescription().getFullName());
        try {
            p.setEnabled(false);
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + p.getDescription().getFullName(), e);
        }
        scheduler.cancelTasks(p);
        handlers.removeIf(r -> r.plugin == p);
    }

    public Plugin getPlugin(String name) {
        for (JavaPlugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    // ---- commands ----

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split(" ");
        // Any prefix of lowercase letters, digits or underscores before a colon is dropped, so
        // "other:cmd" still reaches cmd. Bukkit only accepts the prefix of the plugin that owns
        // the command.
        String label = parts[0].toLowerCase(Locale.ROOT).replaceFirst("^[a-z0-9_]+:", "");
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand cmd = commands.get(label);
        if (cmd != null) {
            try {
                cmd.execute(sender, label, args);
            } catch (Throwable e) {
                logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin " + cmd.getPlugin().getName(), e);
                sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
            }
            return true;
        }
        return new Vanilla(sender, null).run(label, args);
    }

    private static Location spawn(World w, Location keepLook) {
        // Every join and world change lands at 0.5, 64, 0.5, just above the grass layer at 63. A
        // real server uses the world's own spawn location or the player's saved position.
        return new Location(w, 0.5, 64, 0.5, keepLook == null ? 0 : keepLook.getYaw(), keepLook == null ? 0 : keepLook.getPitch());
    }

    /** The vanilla commands: setblock, fill, give, clear, tp, op, deop and "execute at NAME run ...". */
    private final class Vanilla {
        private final CommandSender sender;
        private final Location at;

        Vanilla(CommandSender sender, Location at) {
            this.sender = sender;
            this.at = at != null ? at : sender instanceof SPlayer p ? p.getLocation() : new Location(getWorlds().get(0), 0, 0, 0);
        }

        boolean run(String label, String[] a) {
            if (!sender.isOp()) return fail("Unknown or incomplete command: " + label);
            try {
                return switch (label) {
                    case "setblock" -> setblock(a);
                    case "fill" -> fill(a);
                    case "give" -> give(a);
                    case "clear" -> clear(a);
                    case "tp", "teleport" -> tp(a);
                    case "op", "deop" -> op(label.equals("op"), a);
                    case "execute" -> execute(a);
                    default -> fail("Unknown command. Type \"/help\" for help.");
                };
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                return fail("Incorrect argument for command " + label + (e.getMessage() == null ? "" : ": " + e.getMessage()));
            }
        }

        private boolean fail(String msg) {
            sender.sendMessage(ChatColor.RED + msg);
            return false;
        }

        private double coord(String s, double base, boolean center) {
            if (s.startsWith("~")) return base + (s.length() > 1 ? Double.parseDouble(s.substring(1)) : 0);
            return Double.parseDouble(s) + (center && !s.contains(".") ? 0.5 : 0);
        }

        private int[] block(String[] a, int i) {
            return new int[] {(int) Math.floor(coord(a[i], at.getBlockX(), false)), (int) Math.floor(coord(a[i + 1], at.getBlockY(), false)),
                    (int) Math.floor(coord(a[i + 2], at.getBlockZ(), false))};
        }

        private SWorld world() { return (SWorld) at.getWorld(); }

        private boolean setblock(String[] a) {
            int[] p = block(a, 0);
            String spec = String.join(" ", Arrays.copyOfRange(a, 3, a.length));
            String mode = spec.replaceAll(".*[\\]} ]", "");
            // "destroy" is accepted but acts like "replace", with nothing dropped. Vanilla
            // setblock with destroy breaks the old block as a player would and drops its items.
            if (mode.matches("keep|replace|destroy") && spec.length() > mode.length()) spec = spec.substring(0, spec.length() - mode.length()).trim();
            int brace = spec.indexOf('{');
            String state = brace < 0 ? spec : spec.substring(0, brace);
            CompoundBinaryTag nbt = null;
            if (brace >= 0) {
                try {
                    nbt = TagStringIO.get().asCompound(spec.substring(brace));
                } catch (IOException e) {
                    return fail("Invalid NBT: " + e.getMessage());
                }
            }
            BlockData data = parseBlock(state);
            if (data == null) return false;
            if (mode.equals("keep") && !world().data(p[0], p[1], p[2]).getMaterial().isAir()) return fail("Could not set the block");
            world().clearTile(p[0], p[1], p[2]);
            world().set(p[0], p[1], p[2], data);
            if (nbt != null) world().setTile(p[0], p[1], p[2], nbt);
            sender.sendMessage("Changed the block at " + p[0] + ", " + p[1] + ", " + p[2]);
            return true;
        }

        private BlockData parseBlock(String spec) {
            int open = spec.indexOf('[');
            String name = (open < 0 ? spec : spec.substring(0, open)).trim();
            Material m = Material.matchMaterial(name);
            if (m == null || !m.isBlock()) {
                fail("Unknown block type '" + name + "'");
                return null;
            }
            try {
                return open < 0 ? m.createBlockData() : m.createBlockData(spec.substring(open));
            } catch (IllegalArgumentException e) {
                fail(e.getMessage());
                return null;
            }
        }

        private boolean fill(String[] a) {
            int[] p = block(a, 0), q = block(a, 3);
            // The modes hollow, outline and destroy are stripped and then act like replace, so the
            // whole box gets the block. In vanilla, hollow fills the inside with air, outline
            // leaves the inside alone and destroy drops the old blocks' items.
            BlockData data = parseBlock(String.join(" ", Arrays.copyOfRange(a, 6, a.length)).replaceAll(" (keep|replace|hollow|outline|destroy)$", ""));
            if (data == null) return false;
            boolean keep = a[a.length - 1].equals("keep");
            long count = (long) (Math.abs(p[0] - q[0]) + 1) * (Math.abs(p[1] - q[1]) + 1) * (Math.abs(p[2] - q[2]) + 1);
            if (count > 32768) return fail("Too many blocks in the specified area (maximum 32768, specified " + count + ")");
            int changed = 0;
            for (int x = Math.min(p[0], q[0]); x <= Math.max(p[0], q[0]); x++) {
                for (int y = Math.min(p[1], q[1]); y <= Math.max(p[1], q[1]); y++) {
                    for (int z = Math.min(p[2], q[2]); z <= Math.max(p[2], q[2]); z++) {
                        if (keep && !world().data(x, y, z).getMaterial().isAir()) continue;
                        world().clearTile(x, y, z);
                        world().set(x, y, z, data);
                        changed++;
                    }
                }
            }
            sender.sendMessage("Successfully filled " + changed + " block(s)");
            return true;
        }

        private SPlayer target(String name) {
            SPlayer p = name.equals("@s") && sender instanceof SPlayer s ? s : player(name);
            if (p == null) fail("No player was found");
            return p;
        }

        private Material item(String name) {
            // Everything from the first "[" or "{" onward, which holds the item's components or
            // NBT, is cut off and never applied. Vanilla give puts that data on the item.
            Material m = Material.matchMaterial(name.replaceAll("[\\[{].*", ""));
            if (m == null || !m.isItem() || m.isAir()) throw new IllegalArgumentException("Unknown item '" + name + "'");
            return m;
        }

        private boolean give(String[] a) {
            SPlayer p = target(a[0]);
            if (p == null) return false;
            Material m = item(a[1]);
            int count = a.length > 2 ? Integer.parseInt(a[2]) : 1;
            for (int left = count; left > 0; left -= m.getMaxStackSize()) {
                p.getInventory().addItem(new ItemStack(m, Math.min(left, m.getMaxStackSize())));
            }
            sender.sendMessage("Gave " + count + " [" + m.getKey().getKey() + "] to " + p.getName());
            return true;
        }

        private boolean clear(String[] a) {
            SPlayer p = a.length > 0 ? target(a[0]) : target("@s");
            if (p == null) return false;
            Material m = a.length > 1 ? item(a[1]) : null;
            int max = a.length > 2 ? Integer.parseInt(a[2]) : -1, removed = 0;
            for (int i = 0; i < p.getInventory().getSize(); i++) {
                ItemStack s = p.getInventory().getItem(i);
                if (s == null || (m != null && s.getType() != m)) continue;
                int take = max < 0 ? s.getAmount() : Math.min(s.getAmount(), max - removed);
                if (max == 0) take = 0;
                s.setAmount(s.getAmount() - take);
                if (s.getAmount() <= 0) p.getInventory().setItem(i, null);
                removed += max == 0 ? s.getAmount() : take;
            }
            if (removed == 0) return fail("No items were found on player " + p.getName());
            sender.sendMessage((max == 0 ? "Found " : "Removed ") + removed + " item(s) from player " + p.getName());
            return true;
        }

        private boolean tp(String[] a) {
            boolean self = a.length == 3 || a.length == 5 && sender instanceof SPlayer && player(a[0]) == null;
            SPlayer p = self ? target("@s") : target(a[0]);
            if (p == null) return false;
            int i = self ? 0 : 1;
            if (a.length - i == 1) {
                SPlayer to = target(a[i]);
                if (to == null) return false;
                p.teleport(to.getLocation());
            } else {
                Location l = p.getLocation();
                Location to = new Location(l.getWorld(), coord(a[i], l.getX(), true), coord(a[i + 1], l.getY(), false),
                        coord(a[i + 2], l.getZ(), true), a.length > i + 3 ? (float) coord(a[i + 3], l.getYaw(), false) : l.getYaw(),
                        a.length > i + 4 ? (float) coord(a[i + 4], l.getPitch(), false) : l.getPitch());
                p.teleport(to);
            }
            Location l = p.getLocation();
            sender.sendMessage("Teleported " + p.getName() + " to " + SEntity.fmt(l.getX()) + ", " + SEntity.fmt(l.getY()) + ", " + SEntity.fmt(l.getZ()));
            return true;
        }

        private boolean op(boolean op, String[] a) {
            setOp(a[0], op);
            sender.sendMessage(op ? "Made " + a[0] + " a server operator" : "Made " + a[0] + " no longer a server operator");
            return true;
        }

        private boolean execute(String[] a) {
            if (a.length < 4 || !a[0].equals("at") || !a[2].equals("run")) return fail("Only 'execute at NAME run ...' is supported");
            SPlayer p = target(a[1]);
            if (p == null) return false;
            String[] rest = Arrays.copyOfRange(a, 3, a.length);
            String label = rest[0].toLowerCase(Locale.ROOT).replaceFirst("^minecraft:", "");
            return new Vanilla(sender, p.getLocation()).run(label, Arrays.copyOfRange(rest, 1, rest.length));
        }
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public String getName() { return "CONSOLE"; }
        @Override
        public void sendMessage(String message) { tell("Console", message); }
        @Override
        public boolean isOp() { return true; }
        @Override
        public void setOp(boolean op) {
            throw new UnsupportedOperationException("Cannot change operator status of server console");
        }
        @Override
        public boolean hasPermission(String permission) { return true; }
    }

    // ---- console lines ----

    /** Runs one console line, as the console does. */
    public void run(String line) {
        String l = line.stripLeading().replaceAll("[\r\n]+$", "");
        if (l.isBlank() || l.startsWith("#")) return;
        String[] w = l.split("\\s+");
        try {
            switch (w[0]) {
                case "join" -> join(w[1], w.length > 2 && w[2].equals("op"));
                case "quit" -> {
                    SPlayer p = player(w[1]);
                    if (p == null) tell("Console", "No player named " + w[1] + " is online"); else quit(p);
                }
                case "wait" -> {
                    if (paced) waitTicks += Integer.parseInt(w[1]); else tick(Integer.parseInt(w[1]));
                }
                case "show" -> show(w);
                case "entities" -> {
                    int n = 0;
                    for (World world : getWorlds()) for (SEntity e : ((SWorld) world).entities) {
                        out(e.describe());
                        n++;
                    }
                    if (n == 0) out("(no entities)");
                }
                case "inventory" -> inventory(w[1]);
                case "stop" -> stop();
                default -> {
                    SPlayer p = player(w[0]);
                    if (p != null && w.length > 1) playerLine(p, l.substring(w[0].length()).stripLeading(), w);
                    else if (p == null && commandLike(w[0])) dispatchCommand(console, l);
                    else tell("Console", "Unknown line: " + l + (p == null && w.length > 1 && w[1].startsWith("/") ? " (" + w[0] + " is not online)" : ""));
                }
            }
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            tell("Console", "Bad line: " + l);
        }
    }

    private static boolean commandLike(String word) {
        return word.matches("/?(minecraft:)?(setblock|fill|give|clear|tp|teleport|op|deop|execute)") || word.startsWith("/");
    }

    private void join(String name, boolean op) {
        if (player(name) != null) {
            tell("Console", name + " is online already");
            return;
        }
        if (op) ops.add(name.toLowerCase(Locale.ROOT));
        SPlayer p = new SPlayer(this, name, spawn(getWorlds().get(0), null));
        players.put(name.toLowerCase(Locale.ROOT), p);
        out("[Server] " + name + " joined the game");
        // Only the join event fires here. Bukkit fires its pre-login and login events before the
        // join event, and those never fire in this stub.
        callEvent(new PlayerJoinEvent(p));
    }

    private void quit(SPlayer p) {
        callEvent(new PlayerQuitEvent(p));
        p.online = false;
        players.remove(p.getName().toLowerCase(Locale.ROOT));
        out("[Server] " + p.getName() + " left the game");
    }

    private void playerLine(SPlayer p, String rest, String[] w) {
        if (rest.startsWith("/")) {
            dispatchCommand(p, rest.substring(1));
            return;
        }
        switch (w[1]) {
            case "click" -> click(p, w[2].equals("left"), w.length >= 6
                    ? p.getWorld().getBlockAt(Integer.parseInt(w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5])) : null);
            case "tab" -> {
                String text = rest.substring(3).stripLeading().replaceFirst("^/", "");
                if (!text.contains(" ")) text += " ";
                String[] parts = text.split(" ", -1);
                PluginCommand c = commands.get(parts[0].toLowerCase(Locale.ROOT));
                List<String> list = c == null ? List.of() : c.tabComplete(p, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                tell(p.getName(), "(tab) " + String.join(", ", list));
            }
            case "slot" -> p.getInventory().setHeldItemSlot(Integer.parseInt(w[2]));
            case "world" -> p.teleport(spawn(world(w[2]), p.getLocation()));
            default -> tell("Console", "Unknown player action: " + rest);
        }
    }

    /** A click with the main hand item on a block (or into the air); left clicks also swing the arm. */
    private void click(SPlayer p, boolean left, Block block) {
        ItemStack item = p.getInventory().getItemInMainHand();
        item = item.getType().isAir() ? null : item;
        Action action = left ? (block == null ? Action.LEFT_CLICK_AIR : Action.LEFT_CLICK_BLOCK)
                : (block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK);
        PlayerInteractEvent main = new PlayerInteractEvent(p, action, item, block, EquipmentSlot.HAND);
        callEvent(main);
        if (!left && !main.isCancelled()) callEvent(new PlayerInteractEvent(p, action, null, block, EquipmentSlot.OFF_HAND));
        if (left) callEvent(new PlayerAnimationEvent(p));
    }

    private void show(String[] w) {
        int[] c = new int[6];
        for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(w[i + 1]);
        SWorld world = w.length > 7 ? (SWorld) getWorld(w[7]) : (SWorld) getWorlds().get(0);
        if (world == null) {
            tell("Console", "No world " + w[7]);
            return;
        }
        for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++) {
            for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++) {
                for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++) {
                    SBlockData d = world.data(x, y, z);
                    if (d.getMaterial().isAir()) continue;
                    CompoundBinaryTag t = world.tile(x, y, z);
                    String nbt = "";
                    try {
                        nbt = t == null ? "" : TagStringIO.get().asString(t);
                    } catch (IOException e) {
                        nbt = "{?}";
                    }
                    out(x + " " + y + " " + z + " " + d.getAsString() + nbt);
                }
            }
        }
    }

    private void inventory(String name) {
        SPlayer p = player(name);
        if (p == null) {
            tell("Console", "No player named " + name + " is online");
            return;
        }
        boolean any = false;
        for (int i = 0; i < p.getInventory().getSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s == null) continue;
            any = true;
            out("[" + p.getName() + "] slot " + i + (i == p.getInventory().getHeldItemSlot() ? "*" : "") + " " + s);
        }
        if (!any) out("[" + p.getName() + "] (empty inventory, held slot " + p.getInventory().getHeldItemSlot() + ")");
    }
}
