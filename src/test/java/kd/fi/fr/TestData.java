/* Builders the tests share: records from field/value pairs, and operations run as the host runs them. */
package kd.fi.fr;

import java.math.BigDecimal;
import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
public final class TestData {

    private TestData() {
    }

    /** Sets field/value pairs on an object. */
    public static DynamicObject with(DynamicObject object, Object... fieldValues) {
        // Arguments are read as name, value pairs: an odd count throws
        // ArrayIndexOutOfBoundsException on the last name, and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return object;
    }

    /**
     * The object is built in memory only; use saved to store it and get its key.
     */
    public static DynamicObject obj(String entity, Object... fieldValues) {
        return with(new DynamicObject(entity), fieldValues);
    }

    /**
     * Returns the first object that save hands back, which is the stored record with its key, not
     * necessarily the object passed in.
     */
    public static DynamicObject saved(String entity, Object... fieldValues) {
        return SaveServiceHelper.save(new DynamicObject[] {obj(entity, fieldValues)})[0];
    }

    /**
     * Appends a new row to the named entry of parent and fills it, for example row(bill,
     * "tallyentryentity", "account", cash).
     */
    public static DynamicObject row(DynamicObject parent, String entry, Object... fieldValues) {
        return with(parent.getDynamicObjectCollection(entry).addNew(), fieldValues);
    }

    public static BigDecimal d(String amount) {
        return new BigDecimal(amount);
    }

    /**
     * Expects yyyy-mm-dd; java.sql.Date.valueOf throws IllegalArgumentException on any other form.
     */
    public static Date date(String isoDate) {
        return java.sql.Date.valueOf(isoDate);
    }

    public static OperationResult run(String operation, String entity, OperateOption option, DynamicObject... bills) {
        return OperationServiceHelper.executeOperate(operation, entity, bills, option);
    }

    /**
     * Runs with a fresh default option.
     */
    public static OperationResult run(String operation, String entity, DynamicObject... bills) {
        return run(operation, entity, OperateOption.create(), bills);
    }

    /** Every message of the result, one a line. */
    public static String messages(OperationResult result) {
        // Joins with "\n" and gives "" when there are no errors, so comparing with a single
        // message also proves that only one error came back.
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
