/*
 * Checks a receipt bill on save and submit: the tally entry's amounts must add up to the
 * settlement entry's received amounts.
 */
package kd.fi.fr.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description: 记账明细金额与结算明细金额校验器
 */
public class GLReimRecBillTallyAmtValidator extends AbstractValidator {
    /**
     * Each bill gets at most one error here, and only when its two sums differ; rows of other
     * bills in the same batch don't affect it.
     */
    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            final DynamicObject bill = dataEntity.getDataEntity();
            // Both sums start at zero, so a bill with no tally rows and no settlement rows
            // compares 0 with 0 and passes.
            BigDecimal tallyAmount = BigDecimal.ZERO;
            for (final DynamicObject tally : bill.getDynamicObjectCollection("tallyentry")) {
                tallyAmount = tallyAmount.add(tally.getBigDecimal("tallyamount"));
            }
            BigDecimal recAmount = BigDecimal.ZERO;
            for (final DynamicObject settle : bill.getDynamicObjectCollection("settleentry")) {
                recAmount = recAmount.add(settle.getBigDecimal("recamount"));
            }
            // compareTo ignores scale, unlike BigDecimal.equals: a tally sum of 100.00 against a
            // received sum of 100 compares as 0 and passes, where equals would report a mismatch.
            if (tallyAmount.compareTo(recAmount) != 0) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据%1$s：记账明细金额合计%2$s与结算明细收款金额合计%3$s不相等。",
                        "GLReimRecBillTallyAmtValidator_0", "fi-fr-opplugin", new Object[0]), dataEntity.getBillNo(), tallyAmount, recAmount));
            }
        }
    }
}
