/*
 * Runs only for the "unaudit" operation and rejects unauditing a GL reimbursement payment bill in
 * four cases. These are: a voucher was generated for it, receipt change detail rows refer to it, a
 * GL receipt bill's write-off entry refers to its bill number, or the accumulated unaudit remarks
 * would exceed 255 characters. All reasons for one bill are joined with CRLF into a single Error
 * message.
 */
package kd.fi.fr.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.fr.utils.AccountBookUtil;

/**
 * @Description: 反审核之前的校验器
 */
public class GLReimPayBillUnauditValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Other operation keys that use this validator pass without any check.
        if (!"unaudit".equals(getOperateKey())) {
            return;
        }
        for (final ExtendedDataEntity dataEntity : dataEntities) {
            final StringBuilder errorMsg = new StringBuilder();
            final Object billPkId = dataEntity.getBillPkId();
            if (AccountBookUtil.isGenerateVoucher(billPkId)) {
                final String message = ResManager.loadKDString("该单据已生成凭证，不允许反审核。如确定要反审核，请先删除关联的凭证。", "GLReimPayBillEditPlugin_7", "fi-fr-formplugin", new Object[0]);
                errorMsg.append(message);
                errorMsg.append("\r\n");
            }
            final String receiptChangeBillnos = this.checkReceiptchange(billPkId);
            if (StringUtils.isNotEmpty(receiptChangeBillnos)) {
                final String message = String.format(ResManager.loadKDString("存在下游收款信息变更单（%1$s），不可以操作反审核，请删除下游单据。", "GLReimPayBillEditPlugin_9", "fi-fr-formplugin", new Object[0]), receiptChangeBillnos);
                errorMsg.append(message);
                errorMsg.append("\r\n");
            }
            //校验总账收款报账单
            List<String> billnos = checkRecOpsStatus(dataEntity.getBillNo());
            if (billnos != null && billnos.size() > 0) {
                final String message = String.format(ResManager.loadKDString("当前单据已被总账收款报账单”%1$s”核销引用，不允许反审核，请先取消核销引用。", "GLReimPayBillEditPlugin_16", "fi-fr-formplugin", new Object[0]), Arrays.toString(billnos.toArray()));
                errorMsg.append(message);
                errorMsg.append("\r\n");
            }
            // Checks the length of the previous remarks and the current remark combined, not the
            // current remark alone.
            String msg = getUnauditmsg(dataEntity);
            if(msg.length() > 255){
                final String message = ResManager.loadKDString("本单据多次反审核意见累计字符超出数据库字符最大值255。", "GLReimPayBillOperatePlugin_0", "fi-fr-formplugin", new Object[0]);
                errorMsg.append(message);
                errorMsg.append("\r\n");
            }
            if (errorMsg.length() > 0) {
                this.addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }

    /**
     * Previous remarks come from the option variable named bill number plus "msg"; CRLF and the
     * current unauditmsg are appended when it is not blank. Example: previous "A" and current "B"
     * give "A\r\nB", which has length 4. With neither present, the result is empty.
     */
    private String getUnauditmsg(final ExtendedDataEntity dataEntity) {
        // 存储反审核意见,通过临时变量传递
        String msg = "";
        //加入之前的反审核意见
        if (this.getOption().containsVariable(dataEntity.getBillNo()+"msg")) {
            msg = this.getOption().getVariableValue(dataEntity.getBillNo()+"msg");
        }
        final String unauditmsg = (String) dataEntity.getValue("unauditmsg");
        if (StringUtils.isNotBlank(unauditmsg)) {
            msg = msg + "\r\n" + unauditmsg;
        }
        return msg;
    }

    /**
     * 根据报账单编号判断是否存在引用总账收款报账单
     */
    private List<String> checkRecOpsStatus(String billNo) {
        // Returns null, not an empty list, when no row matches, which is why validate checks for
        // null.
        final String algoKey = this.getClass() + ".checkRecOpsStatus()";
        Object[] paramArr = new Object[1];
        paramArr[0]=billNo;
        List<String> list = null;
        // Finds write-off entries whose fsourcebillno equals this bill's number and returns the
        // bill numbers of the t_fr_glrrecbill headers that own them.
        final String sql = "select fbillno from t_fr_glrrecbill where fid in (select fid from t_fr_glrreccaventry where fsourcebillno = (?))";
        // try-with-resources closes the DataSet even when iteration throws.
        try ( final DataSet ds = DB.queryDataSet(algoKey + "_0", DBRoute.of("fi"), sql, paramArr)) {
            if (!ds.isEmpty()) {
                list = new ArrayList<>();
                for (Row row : ds) {
                    final String fbillno = row.getString("fbillno");
                    list.add(fbillno);
                }
            }
        }
        return list;
    }

    private String checkReceiptchange(final Object pkId){
        final String algoKey = this.getClass() + ".checkRecOpsStatus()";
        // The pk is converted to a string before it is compared with fsourcebillid.
        final Object[] paramArr = new Object[] { pkId.toString() };
        // The set collapses duplicates when several detail rows of the same change bill point to
        // this bill. The order of the joined numbers is not defined.
        final Set<String> changeBillnos = new HashSet<>(16);
        final String sql = "select rc.fbillno, rc.fid from t_fr_receiptchangedetail rcd left join t_fr_receiptchangebill rc on rc.fid = rcd.fid where rcd.fsourcebillid  = (?)";
        try (final DataSet ds = DB.queryDataSet(algoKey + "_0", DBRoute.of("fi"), sql, paramArr)) {
            if (ds.hasNext()) {
                for (Row r : ds) {
                    changeBillnos.add(r.getString("fbillno"));
                }
            }
        }
        // An empty set yields an empty string, which validate treats as having no downstream
        // change bill.
        return String.join(",", changeBillnos);
    }
}
