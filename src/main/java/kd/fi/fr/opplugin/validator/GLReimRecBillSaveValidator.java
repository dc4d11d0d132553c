/*
 * Checks a receipt bill on save. A bill made from a source bill (resourcebillno) needs the source
 * entry on every tally row; a substitute receipt bill needs its pay type; a settlement row's payer
 * account may hold only digits, blanks aside, as the blanks are taken out when the bill is saved.
 * All failures of a bill go into one error, a CRLF-ended line each.
 */
package kd.fi.fr.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.helper.GLReimRecBillCommonHelper;

/**
 * @Description: 通用收款单保存校验器
 */
public class GLReimRecBillSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            final DynamicObject bill = dataEntity.getDataEntity();
            final StringBuilder errorMsg = new StringBuilder();
            if (StringUtils.isNotEmpty(bill.getString("resourcebillno"))) {
                final DynamicObjectCollection tallys = bill.getDynamicObjectCollection("tallyentry");
                for (int i = 0; i < tallys.size(); i++) {
                    final String resourceEntryId = tallys.get(i).getString("resourceentryid");
                    if (StringUtils.isEmpty(resourceEntryId) || StringUtils.equals(resourceEntryId, "0")) {
                        errorMsg.append(String.format(ResManager.loadKDString("记账明细第%1$s行没有来源单据%2$s的分录，请从来源单据重新生成。",
                                "GLReimRecBillSaveValidator_0", "fi-fr-opplugin", new Object[0]), i + 1, bill.getString("resourcebillno"))).append("\r\n");
                    }
                }
            }
            final String requestBillType = bill.getString("requestbilltype");
            if ((StringUtils.equals(requestBillType, RequestBillTypeEnum.SALARYSUBSTITUTERECEIPTBILL.getValue())
                    || StringUtils.equals(requestBillType, RequestBillTypeEnum.FUNDSUBSTITUTERECEIPTBILL.getValue()))
                    && StringUtils.isEmpty(bill.getString("paytype"))) {
                errorMsg.append(ResManager.loadKDString("代付收款单的代付类型不能为空。",
                        "GLReimRecBillSaveValidator_1", "fi-fr-opplugin", new Object[0])).append("\r\n");
            }
            for (final DynamicObject settle : bill.getDynamicObjectCollection("settleentry")) {
                final String payerAccount = settle.getString("payeraccount");
                if (payerAccount != null && !GLReimRecBillCommonHelper.removeSpace(payerAccount).matches("\\d*")) {
                    errorMsg.append(String.format(ResManager.loadKDString("结算明细第%1$s行：付款账号只能由数字组成。",
                            "GLReimRecBillSaveValidator_2", "fi-fr-opplugin", new Object[0]), settle.get("seq"))).append("\r\n");
                }
            }
            if (errorMsg.length() > 0) {
                this.addErrorMessage(dataEntity, errorMsg.toString());
            }
        }
    }
}
