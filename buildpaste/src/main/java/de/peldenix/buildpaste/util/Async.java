package de.peldenix.buildpaste.util;

import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs requests off the main thread and hands whatever they answer back
 * onto it.
 */
public final class Async {

    private Async() {
    }

    /**
     * Runs {@code request} off the main thread and hands its answer back to {@code onMainThread} on the main thread.
     * A failed request hands over {@code null}. Nothing is done when the plugin is being disabled in between.
     */
    public static <T> void request(final Supplier<T> request, final Consumer<T> onMainThread) {
        // The plugin is fetched on the calling thread, before the task is scheduled.
        final JavaPlugin plugin = Functions.getPlugin();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            T result = null;
            // Only a RuntimeException is caught; an Error ends the task and onMainThread is never
            // called.
            try {
                result = request.get();
            } catch (final RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "A request to buildpaste.example failed", e);
            }

            // A copy that is effectively final, so the lambda can capture it.
            final T finalResult = result;
            try {
                Bukkit.getScheduler().runTask(plugin, () -> onMainThread.accept(finalResult));
            } catch (final RuntimeException e) {
                // Disabled in between, the finished callback must not run.
            }
        });
    }
}
