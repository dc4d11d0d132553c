/*
 * Amount control of a payment bill's payment plan: on submit, each plan row's unpaid amount
 * starts at its pay amount.
 */
package kd.fi.fr.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * @description 付款计划金额控制
 */
public class GLPayBillAmountControl {

    /**
     * 加载付款计划金额字段
     */
    public void addAmountFields(List<String> fieldKeys) {
        fieldKeys.add("paymentplan.payamount");
        fieldKeys.add("paymentplan.unpayamount");
    }

    /**
     * 付款计划未付金额 = 付款金额
     */
    public void setPayPlanAmount(DynamicObjectCollection payPlanEntry) {
        for (DynamicObject payPlan : payPlanEntry) {
            payPlan.set("unpayamount", payPlan.getBigDecimal("payamount"));
        }
    }
}
