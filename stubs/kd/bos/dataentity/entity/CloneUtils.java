/*
 * Stand-in for the host platform (not its code): a deep copy of an object, its entry rows and the
 * references it holds. The two flags of the host's constructor are taken and not used.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public class CloneUtils {

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
    }

    public Object clone(DynamicObject source) {
        return copy(source);
    }

    public static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getEntityName());
        for (Map.Entry<String, Object> entry : source.getValues().entrySet()) {
            target.getValues().put(entry.getKey(), copyValue(entry.getValue()));
        }
        return target;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(copy(row));
            }
            return rows;
        }
        return value instanceof DynamicObject ? copy((DynamicObject) value) : value;
    }
}
