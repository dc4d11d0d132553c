/*
 * Stand-in for the host platform (not its code): the filter for the base data an org may use, its
 * own records and those shared with every org (control strategy "5").
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(new QFilter("ctrlstrategy", "=", "5"));
    }
}
