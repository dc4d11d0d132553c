/*
 * Stand-in for the host platform (not its code): loads whole records from the stand-in's entity
 * store, whatever fields are named; "from cache" reads the same store.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = Store.load(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return Store.get(entityName, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject object : Store.load(entityName, filters)) {
            found.put(object.getPkValue(), object);
        }
        return found;
    }
}
