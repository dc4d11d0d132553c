/*
 * Stand-in for the host platform (not its code): the base of a validator. The operation service
 * hands it the bills, the option and the operation key, runs validate() and reads its result.
 */
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private OperateOption option;
    private final ValidateResult validateResult = new ValidateResult();

    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, OperateOption option) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.option = option;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateResult.addErrorInfo(new ValidationErrorInfo(getClass().getName(), dataEntity.getBillPkId(),
                dataEntity.getDataEntityIndex(), 0, "", "", message, level));
    }
}
