/*
 * Runs after a receipt-bill operation's transaction and may push that receipt on into a payment
 * bill. Only normal, salary-substitute and fund-substitute receipt bills that have an accounting
 * org are considered. For each of them, GLReimRecBillCommonHelper.pushPay decides whether the push
 * applies. If it does, the "pushandsavepay" operation runs on that single bill. A push that is not
 * made, or that fails, is only written to the log, so the operation that triggered this plugin
 * still reports its own result.
 */
package kd.fi.fr.opplugin;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fr.enums.RequestBillTypeEnum;
import kd.fi.fr.helper.GLReimRecBillCommonHelper;

/**
 * @description 收款协同同步生成付款
 */
public class GLReimRecToPayPrePlugin extends AbstractOperationServicePlugIn {
    private final static Log log = LogFactory.getLog(GLReimRecToPayPrePlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        // requestbilltype picks which bills qualify, and accountingorg supplies the org id passed
        // to pushPay.
        fieldKeys.add("requestbilltype");
        // 会计主体
        fieldKeys.add("accountingorg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 收款单操作完成后，满足条件时协同生成付款
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // The receipt type is compared against three enum values, and any other type is left
            // alone.
            String requestBillType = dataEntity.getString("requestbilltype");
            // 普通收款单、工资发放代付收款单、资金划转代付收款单
            if (StringUtils.equals(RequestBillTypeEnum.NORMALRECEIPTBILL.getValue(), requestBillType)
                    || StringUtils.equals(RequestBillTypeEnum.SALARYSUBSTITUTERECEIPTBILL.getValue(), requestBillType)
                    || StringUtils.equals(RequestBillTypeEnum.FUNDSUBSTITUTERECEIPTBILL.getValue(), requestBillType)) {
                DynamicObject accountOrg = dataEntity.getDynamicObject("accountingorg");
                // A bill with no accounting org is skipped without any log entry.
                if (accountOrg != null) {
                    // 校验协同生成付款的条件
                    boolean pushPay = GLReimRecBillCommonHelper.pushPay(dataEntity.getLong("id"),
                            accountOrg.getLong("id"));
                    // When the parameter is off or its conditions are not met, a warning is logged
                    // and no push is tried for this bill.
                    if (!pushPay) {
                        // 收款协同不生成付款，记录提示信息
                        log.warn(ResManager.loadKDString("未启用或未满足“收款协同付款”参数生效条件，请到“基础服务云＞公共设置＞系统参数＞财务报账”中检查参数设置。",
                                "GLReimRecToPayPlugin_1", "fi-fr-common", new Object[0]));
                    } else {
                        // 执行下推并保存付款
                        OperationResult operationResult = OperationServiceHelper.executeOperate("pushandsavepay", "fr_glreim_recbill",
                                new DynamicObject[] {dataEntity}, OperateOption.create());
                        // Error texts from the push are collected, blank ones are dropped, and the
                        // rest are joined with newlines.
                        if (operationResult != null && !operationResult.isSuccess()) {
                            List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
                            StringBuilder sb = new StringBuilder();
                            for (OperateErrorInfo errorInfo : allErrorInfo) {
                                String message = errorInfo.getMessage();
                                if (StringUtils.isNotEmpty(message)) {
                                    sb.append(message).append("\n");
                                }
                            }
                            // An error line is logged only if at least one non-blank message came
                            // back. A failed push with only empty messages leaves no trace.
                            if (sb.length() > 0) {
                                log.error("reimpay push reimrec error: " + sb);
                            }
                        }
                    }
                }
            }
        }
    }
}
