/*
 * Stand-in for the host platform (not its code): the account table that an account book
 * (gl_accountbook: org, bookstype, accounttable) uses; 0 where there is no such book.
 */
package kd.bos.ext.fi.accountref;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AccountRefUtils {

    public static Long getCurPeriodAccountTableId(Long orgId, Long bookTypeId, Long periodId) {
        DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache("gl_accountbook", "accounttable",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("bookstype", "=", bookTypeId)});
        return book == null ? 0L : book.getLong("accounttable_id");
    }
}
