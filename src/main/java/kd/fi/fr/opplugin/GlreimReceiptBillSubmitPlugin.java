/*
 * Operation plugin for submitting a general receipt bill. It loads the tally and settlement
 * fields, including the settlement customer, that its validators read. It registers the submit
 * validator and the tally-amount validator. Inside the transaction it passes every bill to the
 * same payer-account helper used on save.
 */
package kd.fi.fr.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fr.helper.GLReimRecBillCommonHelper;
import kd.fi.fr.opplugin.validator.GLReimRecBillTallyAmtValidator;

/**
 * @description 【通用收款单】，提交操作插件
 */
public class GlreimReceiptBillSubmitPlugin extends AbstractOperationServicePlugIn {
    private final static Log log = LogFactory.getLog(GlreimReceiptBillSubmitPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loading settleentry.customer here, which the save plugin does not load, means the submit
        // checks can read it.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("resourcebillno");
        fieldKeys.add("tallyentry.id");
        fieldKeys.add("settleentry.id");
        fieldKeys.add("requestbilltype");
        fieldKeys.add("resourcebillno");
        fieldKeys.add("paytype");
        fieldKeys.add("tallyentry");
        fieldKeys.add("tallyentry.resourceentryid");
        fieldKeys.add("settleentry.customer");
        fieldKeys.add("settleentry.payeraccount");
        fieldKeys.add("settleentry.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validators are added without calling the parent class first. Both of them then run
        // against the fields loaded above.
        e.addValidator(new GlreimRecBillSubmitValidatorPlugin());
        e.addValidator(new GLReimRecBillTallyAmtValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        // Running this helper on submit as well as on save means a bill changed between the two
        // still gets its payer account handled.
        for (DynamicObject dynamicObject : dataEntities) {
            GLReimRecBillCommonHelper.removePayerAccountSpace(dynamicObject);
        }
    }
}
