// Stand-in for the Bukkit API: only what the plugin calls.
package org.bukkit.structure;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StructureManager {
    Structure createStructure();
    Structure loadStructure(InputStream inputStream) throws IOException;
    void saveStructure(OutputStream outputStream, Structure structure) throws IOException;
}
