package de.peldenix.buildpaste.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Calls that do not exist on every server the plugin loads on. They are
 * looked up by reflection; where one is missing, a fallback is used or
 * nothing is done.
 */
public final class Compat {

    /**
     * {@code World.spawn(Location, Class, consumer)}, taking either
     * {@code java.util.function.Consumer} or {@code org.bukkit.util.Consumer}.
     */
    private static final Method SPAWN = findSpawnMethod();

    /**
     * Static fields initialize in text order, so DISPLAY must stay above HAS_DISPLAYS and
     * SET_TELEPORT_DURATION, which read it.
     */
    private static final Class<?> DISPLAY = findClass("org.bukkit.entity.Display");

    /** Whether display entities and {@code Player.showEntity} exist on this server. */
    private static final boolean HAS_DISPLAYS = DISPLAY != null
            && findClass("org.bukkit.entity.BlockDisplay") != null
            && findClass("org.bukkit.entity.TextDisplay") != null
            && findMethod(Player.class, "showEntity", Plugin.class, Entity.class) != null;

    /**
     * Null when there are no displays, so setTeleportDuration then does nothing.
     */
    private static final Method SET_TELEPORT_DURATION = DISPLAY == null ? null
        : findMethod(DISPLAY, "setTeleportDuration", int.class);

    /** The dust particle, named DUST on newer servers and REDSTONE on older ones. */
    private static final Particle DUST = findParticle("DUST", "REDSTONE");

    /**
     * The {@code spawnParticle} overload with a trailing boolean flag, used to
     * show the dust from farther away.
     */
    private static final Method SPAWN_PARTICLE_FAR = findMethod(Player.class, "spawnParticle", Particle.class,
        double.class, double.class, double.class, int.class, double.class, double.class, double.class,
        double.class, Object.class, boolean.class);

    /** {@code BlockState.copy(Location)}, missing on older servers. */
    private static final Method COPY_STATE = findMethod(BlockState.class, "copy", Location.class);

    /**
     * {@code ItemMeta.setItemName(String)}, used together with the rarity and
     * glint override methods; every part of the styling has a fallback.
     */
    private static final Method SET_ITEM_NAME = findMethod(ItemMeta.class, "setItemName", String.class);

    /**
     * Takes a boxed Boolean, so the lookup uses Boolean.class, not boolean.class.
     */
    private static final Method SET_GLINT_OVERRIDE = findMethod(ItemMeta.class, "setEnchantmentGlintOverride", Boolean.class);

    /** {@code org.bukkit.inventory.ItemRarity}, missing on older servers. */
    private static final Class<?> ITEM_RARITY = findClass("org.bukkit.inventory.ItemRarity");

    /**
     * The rarity class is the parameter type, so the method can only be looked up when that class
     * exists.
     */
    private static final Method SET_RARITY = ITEM_RARITY == null ? null
        : findMethod(ItemMeta.class, "setRarity", ITEM_RARITY);

    private Compat() {
    }

    /**
     * Spawns an entity of the given type, handing it to {@code configure}.
     */
    public static <T extends Entity> T spawn(final World world, final Location location,
            final Class<T> entityClass, final Consumer<T> configure) {
        // Throws instead of returning null, so callers never receive a null entity from here.
        if (SPAWN == null) {
            throw new IllegalStateException("This server has no World.spawn method with a configurator");
        }
        // The Configurator fits whichever consumer type SPAWN declares, so one call works for both
        // flavours.
        return (T) invoke(SPAWN, world, location, entityClass, new Configurator<>(configure));
    }

    /**
     * Whether the server supports display entities.
     */
    public static boolean hasDisplayEntities() {
        return HAS_DISPLAYS;
    }

    /**
     * Whether the server has {@link Bukkit#getStructureManager()}.
     */
    public static boolean hasStructureApi() {
        // Unlike the cached fields above, this is looked up again on every call.
        return findMethod(Bukkit.class, "getStructureManager") != null;
    }

    /**
     * Sets the teleport duration of a display entity in ticks. Does nothing on
     * servers that cannot do it.
     */
    public static void setTeleportDuration(final Entity display, final int ticks) {
        if (SET_TELEPORT_DURATION != null) {
            invoke(SET_TELEPORT_DURATION, display, ticks);
        }
    }

    /**
     * Spawns a dust particle of the given color and size for the player. Where the dust particle
     * does not exist under any name, draws nothing.
     */
    public static void spawnDust(final Player player, final double x, final double y, final double z,
            final Color color, final float size) {
        if (DUST == null) {
            return;
        }

        final Particle.DustOptions dust = new Particle.DustOptions(color, size);
        if (SPAWN_PARTICLE_FAR != null) {
            // Count 1, zero offsets and zero speed put exactly one dust at the point; the trailing
            // true is the flag for farther viewing.
            invoke(SPAWN_PARTICLE_FAR, player, DUST, x, y, z, 1, 0.0, 0.0, 0.0, 0.0, dust, true);
        } else {
            player.spawnParticle(DUST, x, y, z, 1, 0.0, 0.0, 0.0, 0.0, dust);
        }
    }

    /**
     * Styles a special item: an item name, epic rarity and enchantment glint,
     * falling back to a light purple display name and a hidden enchantment.
     */
    public static void styleSpecialItem(final ItemMeta meta, final String name) {
        // All three must exist; if one is missing, none is used and the fallback styles the item
        // instead.
        if (SET_ITEM_NAME != null && SET_RARITY != null && SET_GLINT_OVERRIDE != null) {
            invoke(SET_ITEM_NAME, meta, name);
            // The raw class cast lets Enum.valueOf take a class only known at runtime.
            invoke(SET_RARITY, meta, Enum.valueOf((Class) ITEM_RARITY, "EPIC"));
            invoke(SET_GLINT_OVERRIDE, meta, Boolean.TRUE);
        } else {
            meta.setDisplayName(ChatColor.LIGHT_PURPLE + name);
            // The enchantment exists only for its glint and is hidden by the flag; if the key is
            // not found, only the name is styled.
            final Enchantment glint = Enchantment.getByKey(NamespacedKey.minecraft("luck_of_the_sea"));
            if (glint != null) {
                meta.addEnchant(glint, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
        }
    }

    /**
     * Implements both consumer types, so it can be passed to either flavour
     * of {@code World.spawn}.
     */
    private static final class Configurator<T> implements Consumer<T>, org.bukkit.util.Consumer<T> {

        private final Consumer<T> action;

        Configurator(final Consumer<T> action) {
            this.action = action;
        }

        @Override
        public void accept(final T entity) {
            action.accept(entity);
        }
    }

    private static Method findSpawnMethod() {
        // The java.util.function.Consumer flavour wins over the legacy one.
        Method legacy = null;
        for (final Method method : World.class.getMethods()) {
            // Only three-parameter spawn overloads can take a configurator.
            if (!method.getName().equals("spawn") || method.getParameterCount() != 3) {
                continue;
            }
            final Class<?>[] parameters = method.getParameterTypes();
            if (parameters[0] != Location.class || parameters[1] != Class.class) {
                continue;
            }
            if (parameters[2] == Consumer.class) {
                return method;
            } else if (parameters[2] == org.bukkit.util.Consumer.class) {
                legacy = method;
            }
        }
        // Null when neither exists; spawn then throws.
        return legacy;
    }

    /**
     * Whether a block state can be copied to be moved around somewhere else.
     */
    public static boolean canCopyBlockStates() {
        return COPY_STATE != null;
    }

    /**
     * A copy of a block state at the given location. Only call when {@link #canCopyBlockStates()} is true.
     */
    public static BlockState copyBlockState(final BlockState state, final Location location) {
        try {
            // Unlike invoke, every failure here, including a runtime cause, comes back wrapped in
            // IllegalStateException.
            return (BlockState) COPY_STATE.invoke(state, location);
        } catch (final IllegalAccessException | InvocationTargetException e) {
            throw new IllegalStateException("Could not copy the block state", e);
        }
    }

    /**
     * Names are tried in order, so the first name wins over the second where both exist.
     */
    private static Particle findParticle(final String... names) {
        for (final String name : names) {
            try {
                return Particle.valueOf(name);
            } catch (final IllegalArgumentException e) {
                // Expected on servers that predate the name
            }
        }
        return null;
    }

    /**
     * getMethod finds only public methods, inherited ones included.
     */
    private static Method findMethod(final Class<?> owner, final String name, final Class<?>... parameters) {
        try {
            return owner.getMethod(name, parameters);
        } catch (final NoSuchMethodException e) {
            return null;
        }
    }

    private static Class<?> findClass(final String name) {
        try {
            return Class.forName(name);
        } catch (final ClassNotFoundException e) {
            return null;
        }
    }

    /** Invokes a method reflectively, rethrowing unchecked causes unwrapped. */
    private static Object invoke(final Method method, final Object target, final Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (final InvocationTargetException e) {
            final Throwable cause = e.getCause();
            // Unwrapped, so callers see the original exception type rather than the reflection
            // wrapper.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }
}
