/*
 * Shared helpers of the receipt bill: blanks are taken out of each settlement row's payer account,
 * and a receipt is pushed on into a payment bill only when its org has the parameter on and no
 * payment bill has been pushed from that receipt yet.
 */
package kd.fi.fr.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fr.utils.BaseDataHelper;

/**
 * @description 通用收款单公共方法
 */
public class GLReimRecBillCommonHelper {
    /** 财务报账参数：收款协同付款 */
    private static final String PARAM_REC_PUSH_PAY = "recpushpay";

    /**
     * 去掉结算明细付款账号中的空格
     */
    public static void removePayerAccountSpace(DynamicObject bill) {
        for (DynamicObject settle : bill.getDynamicObjectCollection("settleentry")) {
            String payerAccount = settle.getString("payeraccount");
            if (payerAccount != null) {
                settle.set("payeraccount", removeSpace(payerAccount));
            }
        }
    }

    /**
     * 去掉账号中的空格
     */
    public static String removeSpace(String account) {
        return account.replaceAll("\\s", "");
    }

    /**
     * 是否协同生成付款：组织启用“收款协同付款”参数，且该收款单尚未生成付款
     */
    public static boolean pushPay(long billId, long orgId) {
        Object param = BaseDataHelper.getFrParam(PARAM_REC_PUSH_PAY, orgId);
        if (!"true".equals(String.valueOf(param))) {
            return false;
        }
        return !QueryServiceHelper.exists("fr_glreim_paybill", new QFilter[] {
            new QFilter("sourcebilltype", "=", "glrecbill"), new QFilter("sourcebillid", "=", billId)});
    }
}
