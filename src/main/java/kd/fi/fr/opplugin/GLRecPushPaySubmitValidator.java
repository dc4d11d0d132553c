/*
 * Submit-time checks for payment bills that carry a source bill of type "glrecbill" with a
 * non-empty, non-"0" source id; all other bills are skipped. For each such bill, three checks run
 * in turn and each can add its own error, so one bill may report several failures. The first check
 * covers salary and insurance requests only. It checks that every tally row has type "C" and
 * points at the bill's payee. The second requires both the tally and payment-plan entries to be
 * non-empty. The third requires each linked payment-plan amount to keep the sign of its source
 * settlement-entry amount.
 */
package kd.fi.fr.opplugin;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fr.enums.RequestBillTypeEnum;

/**
 * @description 收款协同生成付款的提交校验：代垫方与收款方一致、分录不为空、付款计划金额方向与收款单一致
 */
public class GLRecPushPaySubmitValidator extends AbstractValidator {

    /**
     * @description 业务规则校验
     * @return void
     */
    @Override
    public void validate() {
        // Each bill is judged on its own, and errors are attached to that bill's
        // ExtendedDataEntity.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String sourceBillType = dynamicObject.getString("sourcebilltype");
            String sourceBillId = dynamicObject.getString("sourcebillid");
            // A missing source id may come back as "0" rather than empty, so both forms count as
            // having no source bill.
            if (!StringUtils.equals(sourceBillType, "glrecbill") || StringUtils.isEmpty(sourceBillId)
                    || StringUtils.equals(sourceBillId, "0")) {
                // 不是收款协同付款不需要校验
                continue;
            }
            // None of the checks returns early for the whole loop, so all three always run for a
            // qualifying bill, even after an earlier one has added an error.
            this.validatePrepaidsup(dataEntity);
            this.validateEmptyEntry(dataEntity);
            this.validateAmtPosOrNeg(dataEntity);
        }
    }

    /**
     * @description 只允许同方向金额修改，即：正数金额仅能修改为正数金额，负数金额仅能修改为负数金额
     * @param dataEntity 单据数据
     * @return void
     */
    private void validateAmtPosOrNeg(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String requestBillType = dynamicObject.getString("requestbilltype");
        // 工资付款申请，保险付款申请，通用付款申请
        if (StringUtils.equals(requestBillType, RequestBillTypeEnum.SALARYREQUEST.getValue())
                || StringUtils.equals(requestBillType, RequestBillTypeEnum.INSURANCEREQUEST.getValue())
                || StringUtils.equals(requestBillType, RequestBillTypeEnum.REIMPAYBILL.getValue())) {
            DynamicObjectCollection paymentPlans = dynamicObject.getDynamicObjectCollection("paymentplan");
            // Only plan rows that hold a real source entry id go into this map. The map then
            // drives a single batched query instead of one query per row.
            Map<Long, Long> planIdSourceIdMap = new HashMap<>(paymentPlans.size());
            for (DynamicObject paymentPlan : paymentPlans) {
                String planSrcEntryIdStr = paymentPlan.getString("psourceentryid");
                if (StringUtils.isNotEmpty(planSrcEntryIdStr) && !StringUtils.equals(planSrcEntryIdStr, "0")) {
                    planIdSourceIdMap.put(paymentPlan.getLong("id"), Long.valueOf(planSrcEntryIdStr));
                }
            }
            // If no plan row links back to a settlement entry, there is nothing to compare and the
            // query is skipped.
            if (planIdSourceIdMap.isEmpty()) {
                return;
            }
            Map<Long, BigDecimal> recEntryIdAmtMap = new HashMap<>(planIdSourceIdMap.size());
            Collection<Long> values = planIdSourceIdMap.values();
            QFilter entryIdFilter = new QFilter("settleentry.id", "in", values);
            // One query fetches the receipt amount of every linked settlement entry, keyed by the
            // settlement entry id.
            DynamicObjectCollection glrecbills = QueryServiceHelper.query("fr_glreim_recbill",
                    "settleentry.id, settleentry.recamount", entryIdFilter.toArray());
            for (DynamicObject rec : glrecbills) {
                recEntryIdAmtMap.put(rec.getLong("settleentry.id"), rec.getBigDecimal("settleentry.recamount"));
            }
            for (DynamicObject paymentPlan : paymentPlans) {
                long id = paymentPlan.getLong("id");
                Long srcEntryId = planIdSourceIdMap.get(id);
                // Rows whose source entry was not returned by the query are passed over without an
                // error.
                if (srcEntryId != null && recEntryIdAmtMap.containsKey(srcEntryId)) {
                    BigDecimal srcAmt = recEntryIdAmtMap.get(srcEntryId);
                    BigDecimal payAmt = paymentPlan.getBigDecimal("payamount");
                    // A missing amount on either side skips the row rather than failing it.
                    if (srcAmt == null || payAmt == null) {
                        continue;
                    }
                    // Signs are compared with signum, so zero counts as its own direction. For
                    // example, a source of 100 against a payment of -50 gives 1 against -1 and
                    // fails. A source of 0 against a payment of 5 also fails, while 0 against 0
                    // passes.
                    if (srcAmt.signum() != payAmt.signum()) {
                        String msg = String.format(ResManager.loadKDString(
                                "付款计划分录行号%1$d：仅允许同方向金额修改，正数金额仅能修改为正数金额，负数金额仅能修改为负数金额。",
                                "GLRecPushPaySubmitValidator_1", "fi-fr-opplugin", new Object[0]), paymentPlan.get("seq"));
                        this.addErrorMessage(dataEntity, msg);
                    }
                }
            }
        }
    }

    /**
     * @description 记账明细必录、付款计划必录。记账明细或付款计划分录为空时，提示：记账明细或付款计划分录为空，请整单删除。
     * @param dataEntity 单据数据
     * @return void
     */
    private void validateEmptyEntry(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String requestBillType = dynamicObject.getString("requestbilltype");
        // 工资付款申请，保险付款申请，通用付款申请
        if (StringUtils.equals(requestBillType, RequestBillTypeEnum.SALARYREQUEST.getValue())
                || StringUtils.equals(requestBillType, RequestBillTypeEnum.INSURANCEREQUEST.getValue())
                || StringUtils.equals(requestBillType, RequestBillTypeEnum.REIMPAYBILL.getValue())) {
            DynamicObjectCollection tallyDetails = dynamicObject.getDynamicObjectCollection("tallydetails");
            DynamicObjectCollection paymentPlans = dynamicObject.getDynamicObjectCollection("paymentplan");
            // A null collection is treated the same as an empty one, and the bill gets a single
            // error if either entry is empty.
            if (CollectionUtils.isEmpty(tallyDetails) || CollectionUtils.isEmpty(paymentPlans)) {
                String msg = String.format(ResManager.loadKDString("记账明细或付款计划分录为空，请整单删除。",
                        "GLRecPushPaySubmitValidator_2", "fi-fr-opplugin", new Object[0]));
                this.addErrorMessage(dataEntity, msg);
            }
        }
    }

    /**
     * @description 记账明细所有行：“薪酬发放类型”必须为“被代垫”，且“代垫方”与“收款方”需保持一致
     * @param dataEntity 单据数据
     * @return void
     */
    private void validatePrepaidsup(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        String requestBillType = dynamicObject.getString("requestbilltype");
        // 工资付款申请，保险付款申请
        if (StringUtils.equals(requestBillType, RequestBillTypeEnum.SALARYREQUEST.getValue())
                || StringUtils.equals(requestBillType, RequestBillTypeEnum.INSURANCEREQUEST.getValue())) {
            DynamicObjectCollection tallyDetails = dynamicObject.getDynamicObjectCollection("tallydetails");
            // Every failing row writes the same text into this one variable, so a bill gets at
            // most one error here no matter how many rows fail.
            String sameOrgMsg = "";
            for (DynamicObject tallydetail : tallyDetails) {
                String salarypaytype = tallydetail.getString("salarypaytype");
                // Any type other than "C", including an empty or null type, fails the row without
                // looking at its payee.
                if (!StringUtils.equals(salarypaytype, "C")) {
                    sameOrgMsg = String.format(ResManager.loadKDString(
                            "收款协同生成付款，薪酬发放报账单记账明细行的“薪酬发放类型”必须为被代垫，且“代垫方”与“收款方”需保持一致。",
                            "GLRecPushPaySubmitValidator_3", "fi-fr-opplugin", new Object[0]));
                } else {
                    DynamicObject prepaidsup = tallydetail.getDynamicObject("prepaidsup");
                    String payeeid = dynamicObject.getString("payeeid");
                    // The tally row's prepaidsup id is turned into a string and compared with the
                    // bill's payeeid text. A null prepaidsup or an empty payeeid always counts as
                    // a mismatch.
                    boolean samePayee = prepaidsup != null && StringUtils.isNotEmpty(payeeid)
                            && StringUtils.equals(String.valueOf(prepaidsup.get("id")), payeeid);
                    if (!samePayee) {
                        sameOrgMsg = String.format(ResManager.loadKDString(
                                "收款协同生成付款，薪酬发放报账单记账明细行的“薪酬发放类型”必须为被代垫，且“代垫方”与“收款方”需保持一致。",
                                "GLRecPushPaySubmitValidator_3", "fi-fr-opplugin", new Object[0]));
                    }
                }
            }
            if (StringUtils.isNotEmpty(sameOrgMsg)) {
                this.addErrorMessage(dataEntity, sameOrgMsg);
            }
        }
    }
}
