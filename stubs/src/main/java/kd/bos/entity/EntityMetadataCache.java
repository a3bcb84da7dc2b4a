package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the host platform: the entity types by name, and which template each form derives
 * from, read from every "metadata/form-templates.properties" the loaded plug-ins ship (one line a
 * form: form=template).
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static Properties templates;

    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, MainEntityType::new);
    }

    /** Host: true when the entity is the given one or a form derived from that template. */
    public static boolean isOf(String entity, String typeOrTemplate) {
        return entity.equals(typeOrTemplate) || typeOrTemplate.equals(templates().getProperty(entity));
    }

    private static synchronized Properties templates() {
        if (templates == null) {
            templates = new Properties();
            try {
                Enumeration<URL> urls = EntityMetadataCache.class.getClassLoader()
                        .getResources("metadata/form-templates.properties");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        templates.load(in);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return templates;
    }
}
