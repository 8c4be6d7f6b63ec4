/* Stand-in for the platform's OperateOption: the named variables handed to an operation. */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** The variables (a copy). */
    public Map<String, String> getVariables() {
        return new HashMap<>(variables);
    }
}
