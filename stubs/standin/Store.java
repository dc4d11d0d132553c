/*
 * Part of the stand-in for the host platform (not its code): the in-memory state behind the
 * stand-in's services. It keeps entity records by entity and id, app parameters, the thread and
 * local caches, logged lines, and a record of each operation run and each voucher write-back
 * request. reset() clears all of it and the stand-in database, so no test sees another's data.
 */
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<String, DynamicObject>> ENTITIES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    /** App parameters keyed appId|orgId|name. */
    public static final Map<String, Object> APP_PARAMS = new HashMap<>();
    public static final Map<String, Object> THREAD_CACHE = new HashMap<>();
    /** Local cache entries: {value, expiry in epoch milliseconds}. */
    public static final Map<String, Object[]> LOCAL_CACHE = new HashMap<>();
    /** Each logged line, as "LEVEL message". */
    public static final List<String> LOG = new ArrayList<>();
    /** Each operation run: {operation key, entity, bill ids}. */
    public static final List<Object[]> OPERATIONS = new ArrayList<>();
    /** Each write-back request: {bill key, operation key, ids, execute type}. */
    public static final List<Object[]> WRITE_BACKS = new ArrayList<>();

    private Store() {
    }

    public static synchronized void reset() {
        ENTITIES.clear();
        APP_PARAMS.clear();
        THREAD_CACHE.clear();
        LOCAL_CACHE.clear();
        LOG.clear();
        OPERATIONS.clear();
        WRITE_BACKS.clear();
        DB.reset();
    }

    /** Inserts or replaces by id; new objects and entry rows get an id first. */
    public static synchronized DynamicObject save(String entity, DynamicObject object) {
        giveIds(object);
        DynamicObject stored = new DynamicObject(entity);
        stored.getValues().putAll(CloneUtils.copy(object).getValues());
        ENTITIES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(String.valueOf(object.getPkValue()), stored);
        return object;
    }

    private static void giveIds(DynamicObject object) {
        if (object.getPkValue() == null || "0".equals(String.valueOf(object.getPkValue()))) {
            object.set("id", IDS.incrementAndGet());
        }
        for (Object value : object.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(Store::giveIds);
            }
        }
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        DynamicObject stored = ENTITIES.getOrDefault(entity, Map.of()).get(String.valueOf(id));
        return stored == null ? null : CloneUtils.copy(stored);
    }

    /** Copies of the records of an entity that pass every filter. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject stored : ENTITIES.getOrDefault(entity, Map.of()).values()) {
            if (passes(filters, stored::get)) {
                found.add(CloneUtils.copy(stored));
            }
        }
        return found;
    }

    /**
     * Flat rows of the selected fields, keyed by the names asked for. Where a field names an entry,
     * as in "settleentry.id", each record gives one row per entry row (one row with empty entry
     * fields when it has none), and filters on that entry's fields are taken per row. References
     * give their ids.
     */
    public static synchronized List<Map<String, Object>> query(String entity, String selectFields, QFilter[] filters) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String[] fields = selectFields.trim().split("\\s*,\\s*");
        for (DynamicObject stored : ENTITIES.getOrDefault(entity, Map.of()).values()) {
            String entry = entryOf(stored, fields);
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(stored.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                Function<String, Object> reader = name -> {
                    if (entry != null && name.toLowerCase(Locale.ROOT).startsWith(entry + ".")) {
                        return entryRow == null ? null : entryRow.get(name.substring(entry.length() + 1));
                    }
                    return stored.get(name);
                };
                if (passes(filters, reader)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String field : fields) {
                        row.put(field, plainReference(reader.apply(field)));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static String entryOf(DynamicObject stored, String[] fields) {
        for (String field : fields) {
            String head = field.toLowerCase(Locale.ROOT).split("\\.")[0];
            if (field.contains(".") && stored.get(head) instanceof DynamicObjectCollection) {
                return head;
            }
        }
        return null;
    }

    private static Object plainReference(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static boolean passes(QFilter[] filters, Function<String, Object> reader) {
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null && !filters[i].test(reader)) {
                return false;
            }
        }
        return true;
    }

    /** A reference as its id, a Boolean as "1" or "0", a Character as a String. */
    private static Object plain(Object value) {
        value = plainReference(value);
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value instanceof Character ? value.toString() : value;
    }

    /**
     * Compares two values as the database would: numbers by value ('5' equals 5), dates by time,
     * anything else as text. Null equals only null; null is returned where there is no order.
     */
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b ? 0 : null;
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        String left = a.toString();
        String right = b.toString();
        if (left.matches("-?\\d+(\\.\\d+)?") && right.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(left).compareTo(new BigDecimal(right));
        }
        return left.compareTo(right);
    }

    public static boolean same(Object a, Object b) {
        return Integer.valueOf(0).equals(compare(a, b));
    }
}
