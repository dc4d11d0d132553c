/*
 * Stand-in for the host platform (not its code): what an operation reports: success, the ids of
 * the bills it went through with, the validators' results and every message, including those a
 * plug-in adds after the transaction.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final List<OperateErrorInfo> otherErrorInfos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        otherErrorInfos.add(errorInfo);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> all = new ArrayList<>();
        for (ValidateResult result : validateResult.getValidateErrors()) {
            all.addAll(result.getAllErrorInfo());
        }
        all.addAll(otherErrorInfos);
        return all;
    }

    @Override
    public String toString() {
        return "success=" + success + ", successPkIds=" + successPkIds + ", errors=" + getAllErrorInfo();
    }
}
