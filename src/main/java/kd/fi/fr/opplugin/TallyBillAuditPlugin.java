/*
 * Blocks the audit of reversal-marked tally bills when an entry's tally amount differs from its
 * unoffset amount. After the audit transaction, it passes the audited bills' ids to
 * DapBuildVoucherCommonUtil as an insert write-back under bill key "ssc_tallyapplybill" and
 * operation "audit". Loading all fields in onPreparePropertys makes reversalmark and the entry
 * amounts available to the inline validator.
 */
package kd.fi.fr.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;

public class TallyBillAuditPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // reversalmark must be present, because toString is called on it directly.
                    // Only bills whose mark is "1" are checked.
                    String reversalmark = dataEntity.getValue("reversalmark").toString();
                    if ("1".equals(reversalmark)) {
                        DynamicObjectCollection entrys = (DynamicObjectCollection) dataEntity.getValue("tallyentryentity");
                        for (DynamicObject entry : entrys) {
                            BigDecimal tallyamount = entry.getBigDecimal("tallyamount");
                            BigDecimal unoffsetamount = entry.getBigDecimal("unoffsetamount");
                            // compareTo ignores scale, so 100.00 and 100 count as equal. Each
                            // mismatching entry adds its own error, so a bill with two bad rows
                            // reports the message twice.
                            if (tallyamount.compareTo(unoffsetamount) != 0) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号为%1$s的单据，“记账金额”与“未冲销金额”不相等，不允许审核通过。", "TallyBillAuditPlugin_1", "fi-fr-opplugin", new Object[0]), dataEntity.getBillNo()));
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Collects the id of every entity in the operation, so all of them are written back in a
        // single call.
        List<Long> idList = new ArrayList<>(1);
        for (DynamicObject dynamicObject : dataEntities) {
            Long id = dynamicObject.getLong("id");
            idList.add(id);
        }
        // billKey, opkey, pkList, executeType
        DapBuildVoucherCommonUtil.executeWriteBillDBOperation("ssc_tallyapplybill", "audit", idList, DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
    }

}
