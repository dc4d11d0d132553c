/*
 * Checks a GL reimbursement payment bill on submit. The payment plan amounts must add up to
 * totalamount. A cash account is required when the settlement type's category is "0"; otherwise a
 * payer bank account and a payer bank are required. These failures are reported as fatal errors.
 * validatePayeeBank then separately rejects disabled payee banks and gathers them into one error
 * message: the header bank for single-payee bills, or each payment plan row's bank for multi-payee
 * bills.
 */
package kd.fi.fr.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * @Description: 提交校验器
 */
public class GLReimPayBillSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (final ExtendedDataEntity dataEntity : this.dataEntities) {
            final List<String> errorMsgList = new ArrayList<>();
            final DynamicObject dynObj = dataEntity.getDataEntity();
            final BigDecimal totalAmount = dynObj.getBigDecimal("totalamount");
            final DynamicObjectCollection payPlanEntry = dynObj.getDynamicObjectCollection("paymentplan");
            // The sum starts at zero, so an empty payment plan passes only when totalamount is
            // also zero. Example: total 300 with rows 100 and 150 sums to 250 and fails.
            BigDecimal payAmount = BigDecimal.ZERO;
            for (final DynamicObject payPlan : payPlanEntry) {
                payAmount = payAmount.add(payPlan.getBigDecimal("payamount"));
            }
            if (totalAmount.compareTo(payAmount) != 0) {
                errorMsgList.add(ResManager.loadKDString("记账明细总金额、付款计划总金额必须相等。", "GLReimPayBillSubmitValidator_0", "fi-fr-opplugin", new Object[0]));
            }
            boolean isCashAccount = false;
            if (dynObj.containsProperty("settletype")) {
                final DynamicObject settleType = dynObj.getDynamicObject("settletype");
                if (settleType != null) {
                    final QFilter idFilter = new QFilter("id", "=", settleType.get("id"));
                    // Reads the category field "settlementtype" of the referenced settlement type
                    // through the cache, using the bill's settletype id.
                    final DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", "settlementtype", new QFilter[] { idFilter });
                    if (dynamicObject.containsProperty("settlementtype")) {
                        final Object settlementtype = dynamicObject.get("settlementtype");
                        if (settlementtype != null) {
                            // Category "0" is the cash branch. Only here is isCashAccount set, so
                            // only here are the bank-account checks below skipped.
                            if ("0".equals(settlementtype)) {
                                isCashAccount = true;
                                final Object cashaccount = dynObj.get("cashaccount");
                                if (cashaccount == null) {
                                    errorMsgList.add(ResManager.loadKDString("付款现金账户不能为空。", "GLReimPayBillSubmitValidator_1", "fi-fr-opplugin", new Object[0]));
                                }
                            }
                        }
                    }
                }
            }
            // Also reached when the bill has no settletype property or it is empty, so both bank
            // fields are required in that case.
            if (!isCashAccount) {
                if (!dynObj.containsProperty("payeraccount") || dynObj.get("payeraccount") == null) {
                    errorMsgList.add(ResManager.loadKDString("付款银行账户不能为空。", "GLReimPayBillSubmitValidator_4", "fi-fr-opplugin", new Object[0]));
                }
                if (!dynObj.containsProperty("payerbank") || dynObj.get("payerbank") == null) {
                    errorMsgList.add(ResManager.loadKDString("付款银行不能为空。", "GLReimPayBillSubmitValidator_2", "fi-fr-opplugin", new Object[0]));
                }
            }
            // Each collected message is added separately at FatalError level. The payee bank check
            // runs whether or not these errors occurred.
            for (final String errorMsg : errorMsgList) {
                this.addMessage(dataEntity, errorMsg, ErrorLevel.FatalError);
            }
            this.validatePayeeBank(dataEntity);
        }
    }

    private void validatePayeeBank(final ExtendedDataEntity dataEntity) {
        final DynamicObject dynamicObject = dataEntity.getDataEntity();
        final StringBuffer errorMessage = new StringBuffer();
        // ismultipayee decides between checking the header payee bank and checking the bank on
        // each payment plan row.
        final Boolean isMultiPayee = dynamicObject.getBoolean("ismultipayee");
        final String billNo = dynamicObject.getString("billno");
        if (!isMultiPayee) {
            final DynamicObject payeeBank = dynamicObject.getDynamicObject("payeebank");
            if (payeeBank != null) {
                final Boolean enable = payeeBank.getBoolean("enable");
                if (!enable) {
                    errorMessage.append(String.format(ResManager.loadKDString("单据【%1$s]】结算信息中的开户银行已被禁用。", "GLReimPayBillSubmitValidator_5", "fi-fr-opplugin", new Object[0]), billNo));
                }
            }
        }
        else {
            final DynamicObjectCollection paymentPlans = dynamicObject.getDynamicObjectCollection("paymentplan");
            if (!CollectionUtils.isEmpty(paymentPlans)) {
                // lineNo counts every row, including rows with no bank, so the number matches the
                // row's position. For rows [enabled, empty, disabled], the message names row 3.
                int lineNo = 1;
                for (final DynamicObject paymentPlan : paymentPlans) {
                    final DynamicObject payeeBank = paymentPlan.getDynamicObject("mutilpayeebank");
                    if (payeeBank != null) {
                        final Boolean enable = payeeBank.getBoolean("enable");
                        if (!enable) {
                            // Each disabled row adds a line ending in CRLF, so several rows end up
                            // in one multi-line message.
                            errorMessage.append(String.format(ResManager.loadKDString("单据【%1$s]】付款计划中第%2$s行的开户银行已被禁用。", "GLReimPayBillSubmitValidator_6", "fi-fr-opplugin", new Object[0]), billNo, lineNo)).append("\r\n");
                        }
                    }
                    ++lineNo;
                }
            }
        }
        // This method adds at most one error per bill, and only when some bank was disabled.
        if (StringUtils.isNotEmpty(errorMessage)) {
            this.addErrorMessage(dataEntity, errorMessage.toString());
        }
    }
}
