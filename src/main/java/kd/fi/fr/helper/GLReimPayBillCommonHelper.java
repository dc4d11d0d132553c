/*
 * Shared helpers of the payment bill. The payee accounts of a bill are the header account for a
 * single payee, or each payment plan row's account for several payees; empty ones are left out.
 * CheckPayeeAccount stops the operation when one of them is not a bank account number.
 */
package kd.fi.fr.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

/**
 * @description 通用付款申请公共方法
 */
public class GLReimPayBillCommonHelper {

    /**
     * 收款账号：单收款人取表头账号，多收款人取付款计划各行账号
     */
    public static List<String> getPayeeAccounts(DynamicObject bill) {
        List<String> accounts = new ArrayList<>();
        if (bill.getBoolean("ismultipayee")) {
            for (DynamicObject payPlan : bill.getDynamicObjectCollection("paymentplan")) {
                accounts.add(payPlan.getString("mutilpayeeaccount"));
            }
        } else {
            accounts.add(bill.getString("payeeaccount"));
        }
        accounts.removeIf(StringUtils::isEmpty);
        return accounts;
    }

    /**
     * 检查收款账号：银行账号只能由数字组成
     */
    public static void CheckPayeeAccount(DynamicObject bill) {
        for (String account : getPayeeAccounts(bill)) {
            if (!account.matches("\\d+")) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据【%1$s】的收款账号“%2$s”不正确，银行账号只能由数字组成。",
                        "GLReimPayBillCommonHelper_0", "fi-fr-opplugin", new Object[0]), bill.getString("billno"), account));
            }
        }
    }
}
