/*
 * Checks a receipt bill's settlement rows on submit: each row needs a customer and a payer
 * account. All failing rows of a bill go into one error, a CRLF-ended line each.
 */
package kd.fi.fr.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @description 【通用收款单】提交校验
 */
public class GlreimRecBillSubmitValidatorPlugin extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            for (DynamicObject settle : dataEntity.getDataEntity().getDynamicObjectCollection("settleentry")) {
                if (settle.getDynamicObject("customer") == null) {
                    errorMsg.append(String.format(ResManager.loadKDString("结算明细第%1$s行：客户不能为空。",
                            "GlreimRecBillSubmitValidatorPlugin_0", "fi-fr-opplugin", new Object[0]), settle.get("seq"))).append("\r\n");
                }
                if (StringUtils.isBlank(settle.getString("payeraccount"))) {
                    errorMsg.append(String.format(ResManager.loadKDString("结算明细第%1$s行：付款账号不能为空。",
                            "GlreimRecBillSubmitValidatorPlugin_1", "fi-fr-opplugin", new Object[0]), settle.get("seq"))).append("\r\n");
                }
            }
            if (errorMsg.length() > 0) {
                this.addErrorMessage(dataEntity, errorMsg.toString());
            }
        }
    }
}
