/*
 * Operation plugin for submitting a general payment request. It first asks the platform to load
 * the amount, tally and payment-plan fields that the later steps read. It then registers three
 * validators, the last of which covers payment bills pushed from a receipt. Inside the transaction
 * it does three things to each bill: it hands the payment-plan entry to the shared amount-control
 * helper, copies tally amounts into the unreceived amount where the type is "B", and runs the
 * payee account check.
 */
package kd.fi.fr.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.fr.helper.GLReimPayBillCommonHelper;
import kd.fi.fr.opplugin.validator.GLReimPayBillStringValidator;
import kd.fi.fr.opplugin.validator.GLReimPayBillSubmitValidator;

/**
 * @description 通用付款申请，提交操作插件
 */
public class GLReimPayBillSubmitPlugin extends AbstractOperationServicePlugIn {

    /**
     * One instance serves both the field-preparation and the transaction step, so the fields it
     * adds must cover whatever setPayPlanAmount later reads.
     */
    private GLPayBillAmountControl amountControl = new GLPayBillAmountControl();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        // Fields that are not added here are not loaded for the operation, so the validators and
        // transaction code depend on this list.
        this.amountControl.addAmountFields(fieldKeys);

        // 记账明细字段
        fieldKeys.add("tallydetails.salarypaytype");
        fieldKeys.add("tallydetails.tallyamount");
        fieldKeys.add("tallydetails.unreceiveamt");
        // 收款协同生成付款校验所需字段
        fieldKeys.add("paymentplan.seq");
        fieldKeys.add("paymentplan.mutilpayeeaccount");
        fieldKeys.add("paymentplan.psourceentryid");
        fieldKeys.add("paymentplan.mutilpayeebank");
        fieldKeys.add("payeeaccount");
        fieldKeys.add("ismultipayee");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("payeeid");
        fieldKeys.add("payeebank");
        fieldKeys.add("ismultipayee");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new GLReimPayBillSubmitValidator());
        e.addValidator(new GLReimPayBillStringValidator());
        // 收款推单校验
        e.addValidator(new GLRecPushPaySubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // For each bill, the plan amounts are set first, then the unreceived amounts, then the
        // payee account is checked. All of this runs inside the operation transaction.
        for (DynamicObject dataEntity : dataEntities) {
            // 处理付款计划分录金额
            DynamicObjectCollection payPlanEntry = dataEntity.getDynamicObjectCollection("paymentplan");
            this.amountControl.setPayPlanAmount(payPlanEntry);
            // 针对报账收款补充未收金额
            this.setTallyUnreceiveAmt(dataEntity);
            // 检查收款账号
            GLReimPayBillCommonHelper.CheckPayeeAccount(dataEntity);
        }
    }

    /**
     * 薪酬发放类型为B时，将未收金额更新为记账金额
     */
    private void setTallyUnreceiveAmt(DynamicObject dataEntity) {
        DynamicObjectCollection tallys = dataEntity.getDynamicObjectCollection("tallydetails");
        for (DynamicObject tally : tallys) {
            String salaryType = tally.getString("salarypaytype");
            // Only rows of type "B" are touched. Their unreceiveamt is overwritten with
            // tallyamount, so a prior value is lost, and other rows keep whatever they had.
            if (StringUtils.equals(salaryType, "B")) {
                tally.set("unreceiveamt", tally.get("tallyamount"));
            }
        }
    }
}
