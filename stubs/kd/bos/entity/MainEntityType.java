/* Stand-in for the host platform (not its code): a bill's type; its fields are those its bills hold. */
package kd.bos.entity;

import java.util.Map;

public class MainEntityType {
    private final String name;
    private final Map<String, Object> allFields;

    public MainEntityType(String name, Map<String, Object> allFields) {
        this.name = name;
        this.allFields = allFields;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getAllFields() {
        return allFields;
    }
}
