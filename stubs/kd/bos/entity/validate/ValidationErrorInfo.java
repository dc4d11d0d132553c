/* Stand-in for the host platform (not its code): a validator's message about one bill. */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {
    private final int dataEntityIndex;

    public ValidationErrorInfo(String validatorKey, Object pkValue, int dataEntityIndex, int rowIndex,
            String errorCode, String title, String message, ErrorLevel level) {
        super(pkValue, message, level);
        this.dataEntityIndex = dataEntityIndex;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
