/*
 * Registers ManualTallyBillGenVoucherValidator for the manual tally voucher operation and passes
 * true only when the "ismanualtallybill" operation variable is the string "true". The flag is a
 * local variable and the validator is added inside the try block. If reading the variable throws,
 * the exception is logged at info level and no validator is added at all.
 */
package kd.fi.fr.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.fr.opplugin.validator.ManualTallyBillGenVoucherValidator;

/**
 * 资金手工入账 生成凭证
 *
 */
public class ManualTallyGenerateVoucherOpPlugin extends AbstractOperationServicePlugIn {
    private final static Log log = LogFactory.getLog(ManualTallyGenerateVoucherOpPlugin.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        OperateOption operateOption = this.getOption();
        boolean isSscCreateVoucher = false;
        try {
            String tag = operateOption.getVariableValue("ismanualtallybill");
            if (StringUtils.isNotEmpty(tag) && "true".equals(tag)) {
                isSscCreateVoucher = Boolean.parseBoolean(tag);
            }
            e.addValidator(new ManualTallyBillGenVoucherValidator(isSscCreateVoucher));
        } catch (Exception exception) {
            log.info("获取ismanualtallybill值失败：" + exception.getMessage());
        }


    }
}
