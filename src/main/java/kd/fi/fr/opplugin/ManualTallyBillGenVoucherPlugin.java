/*
 * Generates a voucher for each manual tally bill in the operation, one bill at a time, and then
 * marks the bills that succeeded. onAddValidators reads the "ismanualtallybill" operation variable
 * into a field and passes it to the validator. After the transaction,
 * afterExecuteOperationTransaction calls GenVoucherUtil once per bill and turns any returned
 * message into a validation error for that bill. It also removes failed ids from the operation's
 * success id list. Finally, isGenVoucher sets "isgenvoucher" to "1" on the ids that remain in that
 * list.
 */
package kd.fi.fr.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.opplugin.validator.ManualTallyBillGenVoucherValidator;
import kd.fi.fr.utils.GenVoucherUtil;

/**
 * 资金手工入账 生成凭证[FI-FR]
 *
 */
public class ManualTallyBillGenVoucherPlugin extends AbstractOperationServicePlugIn {
    private final static Log log = LogFactory.getLog(ManualTallyBillGenVoucherPlugin.class);
    private static final String APP_NUMBER = "fr";
    /**
     * Becomes true only when the "ismanualtallybill" option variable is exactly "true"; it is set
     * in onAddValidators before the validator is built from it.
     */
    private boolean isSscCreateVoucher = false;
    private static final String OP_GENVOUCHER = "genvoucher";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // Loads every field of the bill so the voucher utility receives the full data entity, and
        // adds the tally entry sequence as well.
        fields.addAll(this.billEntityType.getAllFields().keySet());
        fields.add("tallyentryentity.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        OperateOption operateOption = this.getOption();
        try {
            // If reading the variable throws, the error is logged and the flag stays false, but
            // the validator is still added below.
            String tag = operateOption.getVariableValue("ismanualtallybill");
            if (StringUtils.isNotEmpty(tag) && "true".equals(tag)) {
                this.isSscCreateVoucher = Boolean.parseBoolean(tag);
            }
        } catch (Exception exception) {
            log.error("获取ismanualtallybill值失败：" + exception.getMessage());
        }
        e.addValidator(new ManualTallyBillGenVoucherValidator(isSscCreateVoucher));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] datas = args.getDataEntities();

        // 校验操作结果
        OperationResult operationResult = this.getOperationResult();
        ValidateResultCollection validateResultCollection = operationResult.getValidateResult();
        List<ValidateResult> validateErrors = validateResultCollection.getValidateErrors();

        // Ids removed from this list further down are left out of the isgenvoucher update at the
        // end.
        List<Object> pkIds = operationResult.getSuccessPkIds();
        for (DynamicObject data : datas) {
            // Each bill gets fresh maps, so one bill's failure cannot leak into the next. An empty
            // resultMap means success; any entry maps a bill id to its error text.
            Map<Long, Long> refMap = new HashMap<>(2);
            Map<Long, String> resultMap = new HashMap<>(2);
            Map<String, Object> params = new HashMap<>(8);
            params.put("appId", GenVoucherUtil.getCurrentAppId(APP_NUMBER));
            try {
                //生成凭证
                resultMap = GenVoucherUtil.createFrManualTallyBillVouchers(new DynamicObject[]{data}, refMap, params);
            } catch (Exception e) {
                log.error("生成凭证失败" + e.getMessage(), e);
                // On an exception, the bill's own id is mapped to a generic failure text so that
                // the failure branch below still runs.
                resultMap.put(data.getLong("id"), ResManager.loadKDString("生成凭证失败。",
                        "ManualTallyBillGenVoucherPlugin_0", "fi-fr-opplugin", new Object[0]));
            }
            // 生成凭证失败，增加单据校验错误信息；列表展示错误信息详情
            if (!resultMap.isEmpty()) {
                Object[] pkIdArr = resultMap.keySet().toArray();
                if (pkIds.size() > 0 && pkIdArr != null && pkIdArr.length > 0) {
                    // Only the first key is removed; with one bill per call, that key belongs to
                    // this bill. Example: success ids [101, 102] where 101 fails become [102], so
                    // only 102 gets isgenvoucher "1".
                    pkIds.remove(pkIdArr[0]);
                }
                String errorMsg = resultMap.get(data.getPkValue());
                // The message becomes the bill number, then ": ", then the text looked up by the
                // bill's pk.
                errorMsg = data.getString("billno") + ": " + errorMsg;
                if (!StringUtils.isBlank(errorMsg)) {
                    // The error is tied to the bill's pk with row index 0 and level Error, so the
                    // list can show failure details per bill.
                    ValidationErrorInfo errorInfo = new ValidationErrorInfo("", data.getPkValue(), 0, 0,
                            "errorcode_001",
                            "", errorMsg, ErrorLevel.Error);
                    ValidateResult validateResult = new ValidateResult();
                    validateResult.addErrorInfo(errorInfo);
                    validateErrors.add(validateResult);
                }
            }
        }
        // 更新单据的生成凭证字段
        if (!CollectionUtils.isEmpty(pkIds)) {
            isGenVoucher(pkIds, "1");
        }
    }

    /**
     * Loads only the isgenvoucher property for the given fr_manualtallybill ids, sets it to value
     * on each one and saves them in one batch. Returns at once on an empty list.
     */
    private void isGenVoucher(List<Object> pkIds, String value) {
        if (CollectionUtils.isEmpty(pkIds)) {
            return;
        }
        DynamicObject[] updateData = BusinessDataServiceHelper.load("fr_manualtallybill", "isgenvoucher", new QFilter("id", "in",
                pkIds).toArray());
        for (DynamicObject obj : updateData) {
            obj.set("isgenvoucher", value);
        }
        SaveServiceHelper.save(updateData);
    }
}
