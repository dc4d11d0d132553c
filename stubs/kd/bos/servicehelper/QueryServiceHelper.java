/* Stand-in for the host platform (not its code): flat queries over the stand-in's entity store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Map<String, Object> values : Store.query(entityName, selectFields, filters)) {
            DynamicObject row = new DynamicObject();
            values.forEach(row::set);
            result.add(row);
        }
        return result;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        // orderBys is ignored in this stub, so rows come in the store's order and are not sorted
        // as the host platform sorts them.
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : Store.query(entityName, selectFields, filters)) {
            Map<String, Object> columns = new HashMap<>();
            values.forEach((name, value) -> columns.put(name.toLowerCase(Locale.ROOT), value));
            rows.add(new Row(columns));
        }
        return new DataSet(rows);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.load(entityName, filters).isEmpty();
    }
}
