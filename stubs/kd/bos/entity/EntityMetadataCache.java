/* Platform stand-in (kd.bos): a plain in-memory replacement so that the helpers can run here; not the platform itself. */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads metadata/&lt;name&gt;.properties (UTF-8): name, dbroute, tree, fields=&lt;header fields&gt;
 * and &lt;entry key&gt;=&lt;field&gt;:&lt;caption&gt;,... A form without a file gets a bare type.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, EntityMetadataCache::read);
    }

    private static MainEntityType read(String name) {
        Properties file = new Properties();
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + name + ".properties")) {
            if (in != null) {
                file.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        MainEntityType type = new MainEntityType(name, file.getProperty("name", name), file.getProperty("dbroute"),
                file.getProperty("tree"));
        for (String key : file.stringPropertyNames()) {
            if ("name".equals(key) || "dbroute".equals(key) || "tree".equals(key)) {
                continue;
            }
            for (String field : file.getProperty(key).split(",")) {
                String[] parts = field.trim().split(":", 2);
                type.addField("fields".equals(key) ? null : key, parts[0], parts.length > 1 ? parts[1] : parts[0]);
            }
        }
        return type;
    }
}
