/*
 * Operation plugin for unauditing a general payment bill: it registers the unaudit validator.
 */
package kd.fi.fr.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.fr.opplugin.validator.GLReimPayBillUnauditValidator;

/**
 * @description 通用付款申请，反审核操作插件
 */
public class GLReimPayBillUnauditPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new GLReimPayBillUnauditValidator());
    }
}
