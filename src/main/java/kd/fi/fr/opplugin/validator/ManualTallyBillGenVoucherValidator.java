/*
 * Checks a manual tally bill before its voucher is generated: a bill that has its voucher already
 * (isgenvoucher "1") is refused, and so is a bill that is not audited, unless the shared service
 * center generates the voucher (isSscCreateVoucher), which it does before the audit.
 */
package kd.fi.fr.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description: 资金手工入账生成凭证校验器
 */
public class ManualTallyBillGenVoucherValidator extends AbstractValidator {
    private final boolean isSscCreateVoucher;

    public ManualTallyBillGenVoucherValidator(boolean isSscCreateVoucher) {
        this.isSscCreateVoucher = isSscCreateVoucher;
    }

    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            final DynamicObject bill = dataEntity.getDataEntity();
            if ("1".equals(bill.getString("isgenvoucher"))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据%s已生成凭证，不能重复生成。",
                        "ManualTallyBillGenVoucherValidator_0", "fi-fr-opplugin", new Object[0]), dataEntity.getBillNo()));
            } else if (!this.isSscCreateVoucher && !"C".equals(bill.getString("billstatus"))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据%s未审核，不能生成凭证。",
                        "ManualTallyBillGenVoucherValidator_1", "fi-fr-opplugin", new Object[0]), dataEntity.getBillNo()));
            }
        }
    }
}
