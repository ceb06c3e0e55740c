// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new Primitive<>(Byte.class);
    PersistentDataType<String, String> STRING = new Primitive<>(String.class);

    Class<C> getComplexType();

    /**
     * Unlike Bukkit's, these types have no primitive class or conversions.
     */
    final class Primitive<T> implements PersistentDataType<T, T> {
        private final Class<T> type;

        Primitive(Class<T> type) {
            this.type = type;
        }

        @Override
        public Class<T> getComplexType() { return type; }
    }
}
