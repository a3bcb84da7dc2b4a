package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the host platform: the variables handed to an operation.
 */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** Host: reads a variable back, null when unset. */
    public String getVariableValue(String name) {
        return variables.get(name);
    }
}
