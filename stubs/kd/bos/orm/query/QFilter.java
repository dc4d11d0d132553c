/*
 * Stand-in for the host platform (not its code): a filter on an entity's fields, evaluated against
 * each record. Values compare as the host's database would: see standin.Store.compare.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import standin.Store;

public class QFilter {
    private static final Pattern EXPRESSION = Pattern.compile("\\s*(\\S+?)\\s*(!=|>=|<=|=|>|<)\\s*(\\S+)\\s*");
    private final String property;
    private final String cp;
    private final Object value;
    private boolean literalLeft;
    private String joinEntity;
    private String joinSql;
    private Object[] joinParams;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** A plain comparison such as "1!=1" or "status='C'"; quoted or numeric sides are literals. */
    public static QFilter of(String expression, Object... params) {
        // The params argument is ignored in this stub, so a "?" on the right side becomes a null
        // value instead of taking the next parameter as the host platform's QFilter.of does.
        Matcher m = EXPRESSION.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        Object left = literal(m.group(1));
        QFilter filter = new QFilter(left == null ? m.group(1) : left.toString(), m.group(2), literal(m.group(3)));
        filter.literalLeft = left != null;
        return filter;
    }

    private static Object literal(String token) {
        if (token.matches("'.*'")) {
            return token.substring(1, token.length() - 1);
        }
        return token.matches("-?\\d+(\\.\\d+)?") ? token : null;
    }

    /** Keeps the records that the given join finds in the database; the entity's alias holds fid. */
    public static QFilter joinSQL(String entity, String sql, Object[] params) {
        QFilter filter = new QFilter("id", "join", null);
        filter.joinEntity = entity;
        filter.joinSql = sql;
        filter.joinParams = params;
        return filter;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {true, filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {false, filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether a record, read field by field through fields, passes this filter. */
    public boolean test(Function<String, Object> fields) {
        boolean result = testSelf(fields);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(fields);
            result = (Boolean) nest[0] ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(Function<String, Object> fields) {
        Object left = literalLeft ? property : fields.apply(property);
        switch (cp) {
            case "join":
                return joins(left);
            case "in":
                return values().stream().anyMatch(v -> Store.same(left, v));
            case "=":
                return Store.same(left, value);
            case "!=":
                return !Store.same(left, value);
            default:
                Integer order = Store.compare(left, value);
                if (order == null || left == null || value == null) {
                    return false;
                }
                return cp.equals("<") ? order < 0 : cp.equals("<=") ? order <= 0 : cp.equals(">") ? order > 0 : order >= 0;
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    private boolean joins(Object id) {
        Object[] params = new Object[joinParams.length + 1];
        params[0] = id;
        System.arraycopy(joinParams, 0, params, 1, joinParams.length);
        String sql = "select 1 from (select cast(? as bigint) fid) " + joinEntity + " " + joinSql;
        try (DataSet ds = DB.queryDataSet("QFilter.joinSQL", DBRoute.of("fi"), sql, params)) {
            return !ds.isEmpty();
        }
    }
}
