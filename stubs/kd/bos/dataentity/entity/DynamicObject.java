/*
 * Stand-in for the host platform (not its code): a bill, entry row or base data record as a bag of
 * properties. Names resolve case-insensitively; "x_id" gives the id of the reference held in "x";
 * "a.b" walks the reference "a"; a missing entry collection is created empty on first read.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DynamicObject {
    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    /** The entity this object is stored under; null for entry rows. */
    public String getEntityName() {
        return entityName;
    }

    /** The values held, by lower-cased property name. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object ref = get(key.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(key.substring(dot + 1)) : null;
        }
        if (key.endsWith("_id")) {
            Object ref = values.get(key.substring(0, key.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return null;
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase(Locale.ROOT);
        values.remove(key + "_id");
        values.put(key, "id".equals(key) && value instanceof Number ? ((Number) value).longValue() : value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name.toLowerCase(Locale.ROOT));
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return value == null || value.toString().isEmpty() ? 0L : new BigDecimal(value.toString()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value.toString().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null) {
            value = new DynamicObjectCollection();
            set(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    @Override
    public String toString() {
        return (entityName == null ? "" : entityName) + values;
    }
}
