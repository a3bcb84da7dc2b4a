package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the host platform: the app parameters, as the host sets them.
 */
public class SystemParamServiceHelper {
    private static final Map<String, Object> PARAMETERS = new ConcurrentHashMap<>();

    /** The parameter's value, or null when it is unset. */
    public static Object getAppParameter(String appNumber, String key) {
        return PARAMETERS.get(appNumber + "/" + key);
    }

    /** Host: sets a parameter; null unsets it. */
    public static void setAppParameter(String appNumber, String key, Object value) {
        if (value == null) {
            PARAMETERS.remove(appNumber + "/" + key);
        } else {
            PARAMETERS.put(appNumber + "/" + key, value);
        }
    }
}
