/*
 * Voucher generation of the finance reimbursement app. getCurrentAppId looks an app up by its
 * number. createFrManualTallyBillVouchers makes one voucher (gl_voucher) per manual tally bill
 * from the bill's header and tally rows, saves it with its source bill, and reports each bill
 * whose voucher can't be made.
 */
package kd.fi.fr.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description 生成凭证公共方法
 */
public class GenVoucherUtil {
    /**
     * Public so that AccountBookUtil.isGenerateVoucher queries the same entity that vouchers are
     * saved to here.
     */
    public static final String ENTITY_VOUCHER = "gl_voucher";

    /**
     * 按应用编码取应用id，找不到时为null
     */
    public static String getCurrentAppId(String appNumber) {
        // Only the first matching app's id is used; with no match the result is null, and
        // BaseDataHelper passes that on into its AppParam.
        DynamicObjectCollection apps = QueryServiceHelper.query("bos_app", "id", new QFilter("number", "=", appNumber).toArray());
        return apps.isEmpty() ? null : apps.get(0).getString("id");
    }

    /**
     * 资金手工入账生成凭证：每张单据一张凭证，refMap记录单据id与凭证id，返回生成失败的单据id与原因
     */
    public static Map<Long, String> createFrManualTallyBillVouchers(DynamicObject[] bills, Map<Long, Long> refMap,
            Map<String, Object> params) {
        // Only failures go into this map, keyed by bill id; bills whose vouchers are saved are
        // reported through refMap instead.
        Map<Long, String> resultMap = new HashMap<>(bills.length);
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            DynamicObjectCollection tallyEntries = bill.getDynamicObjectCollection("tallyentryentity");
            // A bill without tally rows gets its message and is skipped before any voucher object
            // is built.
            if (tallyEntries.isEmpty()) {
                resultMap.put(billId, ResManager.loadKDString("记账明细为空，不能生成凭证。",
                        "GenVoucherUtil_0", "fi-fr-opplugin", new Object[0]));
                continue;
            }
            // The header is copied field by field from the bill; sourcebill and sourcebillno tie
            // the voucher back to the bill, which is what isGenerateVoucher later finds.
            DynamicObject voucher = new DynamicObject(ENTITY_VOUCHER);
            voucher.set("org", bill.get("tallycompany"));
            voucher.set("booktype", bill.get("accountbook"));
            voucher.set("period", bill.get("period"));
            voucher.set("currency", bill.get("currency"));
            voucher.set("bookeddate", bill.get("bookdate"));
            voucher.set("bizdate", bill.get("bizdate"));
            voucher.set("sourcebilltype", bill.getEntityName());
            voucher.set("sourcebill", billId);
            voucher.set("sourcebillno", bill.getString("billno"));
            DynamicObjectCollection voucherEntries = voucher.getDynamicObjectCollection("entries");
            for (int i = 0; i < tallyEntries.size(); i++) {
                DynamicObject tally = tallyEntries.get(i);
                // The first row without an account records its 1-based row number, for example the
                // third row gives i = 2 and 第3行, and stops the loop; rows already copied stay only
                // on the unsaved voucher object.
                if (tally.getDynamicObject("account") == null) {
                    resultMap.put(billId, String.format(ResManager.loadKDString("记账明细第%s行科目为空，不能生成凭证。",
                            "GenVoucherUtil_1", "fi-fr-opplugin", new Object[0]), i + 1));
                    break;
                }
                DynamicObject voucherEntry = voucherEntries.addNew();
                voucherEntry.set("account", tally.get("account"));
                // Debit comes from standardamount and credit from loanstanamount as they stand;
                // the two sides are not balanced or checked here.
                voucherEntry.set("debitlocal", tally.getBigDecimal("standardamount"));
                voucherEntry.set("creditlocal", tally.getBigDecimal("loanstanamount"));
            }
            // The failure entry doubles as the skip flag, so a failed bill's partial voucher is
            // never saved; a second bill with the same id as an earlier failed one would be
            // skipped too.
            if (!resultMap.containsKey(billId)) {
                SaveServiceHelper.save(new DynamicObject[] {voucher});
                // The voucher id is read after save, once the save has assigned it, and recorded
                // against the bill id.
                refMap.put(billId, voucher.getLong("id"));
            }
        }
        return resultMap;
    }
}
