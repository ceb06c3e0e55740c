// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Object o = new Yaml().load(stream);
        if (!(o instanceof Map)) throw new IllegalArgumentException("plugin.yml is not a map");
        yaml = (Map<String, Object>) o;
        // Only name and main are required here, and a failure is an IllegalArgumentException;
        // Bukkit also requires version and throws InvalidDescriptionException.
        if (getName() == null || getMain() == null) throw new IllegalArgumentException("plugin.yml needs name and main");
    }

    public String getName() { return str("name"); }
    public String getVersion() { return str("version"); }
    public String getMain() { return str("main"); }
    public String getFullName() { return getName() + " v" + getVersion(); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object c = yaml.get("commands");
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (c instanceof Map<?, ?> m) {
            m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
        }
        return out;
    }

    /** Stand-in only: permission name to its "default" value from plugin.yml. */
    public Map<String, String> permissionDefaults() {
        Map<String, String> out = new LinkedHashMap<>();
        if (yaml.get("permissions") instanceof Map<?, ?> m) {
            m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> p && p.get("default") != null
                    ? String.valueOf(p.get("default")) : "op"));
        }
        return out;
    }

    private String str(String key) {
        Object v = yaml.get(key);
        return v == null ? null : String.valueOf(v);
    }
}
