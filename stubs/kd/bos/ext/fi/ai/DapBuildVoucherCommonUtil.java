/*
 * Stand-in for the host platform (not its code): the voucher service's write-back of bills. Each
 * request is kept in Store.WRITE_BACKS as {bill key, operation key, ids, execute type}.
 */
package kd.bos.ext.fi.ai;

import java.util.ArrayList;
import java.util.List;

import standin.Store;

public class DapBuildVoucherCommonUtil {

    public enum executeType {
        INSERTWRITE
    }

    public static void executeWriteBillDBOperation(String billKey, String operateKey, List<Long> pkIds, executeType type) {
        Store.WRITE_BACKS.add(new Object[] {billKey, operateKey, new ArrayList<>(pkIds), type});
    }
}
