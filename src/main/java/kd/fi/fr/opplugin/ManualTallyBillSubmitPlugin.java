/*
 * Operation plugin for submitting a manual tally bill: it registers the submit validator.
 */
package kd.fi.fr.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.fr.opplugin.validator.ManualTallyBillSubmitValidator;

/**
 * 资金手工入账 提交操作插件
 */
public class ManualTallyBillSubmitPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ManualTallyBillSubmitValidator());
    }
}
