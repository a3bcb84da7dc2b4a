package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.form.FormMetadata;

/**
 * Stand-in of the host platform: the forms' designed metadata, as the host registers it. A form's
 * id is its number.
 */
public class MetadataDao {
    private static final Map<String, FormMetadata> FORMS = new ConcurrentHashMap<>();

    /** Host: registers a form under its number. */
    public static void register(FormMetadata form) {
        FORMS.put(form.getNumber(), form);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return FORMS.containsKey(number) ? number : null;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return FORMS.get(id);
    }
}
