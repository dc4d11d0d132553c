/* Stand-in for the host platform (not its code): stores records, insert or replace by id. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            Store.save(dataEntity.getEntityName(), dataEntity);
        }
        return dataEntities;
    }
}
