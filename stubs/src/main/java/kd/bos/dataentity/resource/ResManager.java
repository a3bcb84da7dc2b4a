package kd.bos.dataentity.resource;

/**
 * Stand-in of the host platform: the resource lookup. It holds no translations, so every call
 * answers the given text.
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String projectName, Object... args) {
        return text;
    }

    public static String loadKDStringExt(String text, String resourceId, String projectName, Object... args) {
        return text;
    }
}
