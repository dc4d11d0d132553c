/* Stand-in for the host platform (not its code): one row of a DataSet, columns by any case. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    /** The columns must be keyed in lower case. */
    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name.toLowerCase(Locale.ROOT));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : new BigDecimal(value.toString()).longValue();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }
}
