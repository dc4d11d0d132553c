/*
 * Operation plugin for saving a general receipt bill. It loads the tally and settlement fields its
 * validators need and registers a save validator and a tally-amount validator. Before the
 * transaction it copies the user department into the dept field. Within the transaction it passes
 * each bill to the helper that handles blanks in the payer account.
 */
package kd.fi.fr.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fr.helper.GLReimRecBillCommonHelper;
import kd.fi.fr.opplugin.validator.GLReimRecBillSaveValidator;
import kd.fi.fr.opplugin.validator.GLReimRecBillTallyAmtValidator;

/**
 * @description 报账收款保存操作插件
 */
public class GLReimRecBillSavePlugin extends AbstractOperationServicePlugIn {
    private final static Log log = LogFactory.getLog(GLReimRecBillSavePlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys make sure the entry ids, resource entry ids and settlement payer account are
        // loaded for the validators and the helper.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("resourcebillno");
        fieldKeys.add("tallyentry.id");
        fieldKeys.add("settleentry.id");
        fieldKeys.add("requestbilltype");
        fieldKeys.add("paytype");
        fieldKeys.add("tallyentry");
        fieldKeys.add("tallyentry.resourceentryid");
        fieldKeys.add("settleentry.payeraccount");
        fieldKeys.add("settleentry.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new GLReimRecBillSaveValidator());
        e.addValidator(new GLReimRecBillTallyAmtValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // With no bills in the operation, there is nothing to copy.
        if (dataEntities.length <= 0) {
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            // 将userdept同步给dept
            Long userdept = dataEntity.getLong("userdept_id");
            // Setting dept from userdept_id runs before the save transaction, so the saved bill
            // carries the same department. If userdept_id is unset, its value is written to dept
            // as it is.
            dataEntity.set("dept", userdept);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            // Each bill is processed inside the save transaction, so any change the helper makes
            // is saved along with the bill.
            GLReimRecBillCommonHelper.removePayerAccountSpace(dynamicObject);
        }
    }
}
