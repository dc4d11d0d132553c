/*
 * Reads the accounting base data that the bill checks need, one query per call: vouchers
 * (gl_voucher), accounts (bd_accountview), cash flow items (gl_cashflowitem) and account books
 * (gl_accountbook).
 */
package kd.fi.fr.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 账簿、科目公共方法
 */
public class AccountBookUtil {
    /**
     * Entity of the account base data, read by both readAccountField and countRequiredCheckItems.
     */
    private static final String ENTITY_ACCOUNT = "bd_accountview";

    /**
     * 单据是否已生成凭证
     */
    public static boolean isGenerateVoucher(Object billPk) {
        // True once any gl_voucher row holds this bill's key in sourcebill, the field that
        // createFrManualTallyBillVouchers fills when it saves a voucher.
        return QueryServiceHelper.exists(GenVoucherUtil.ENTITY_VOUCHER, new QFilter("sourcebill", "=", billPk).toArray());
    }

    /**
     * 科目方向控制：1 不控制，2 借方，3 贷方
     */
    public static Map<Long, Integer> getAccountDirection(Set<Long> accountIds) {
        // Ids that the query doesn't return are missing from the map, so a caller's get returns
        // null for them rather than a default direction.
        return readAccountField(accountIds, "directioncontrol", DynamicObject::getInt);
    }

    /**
     * 科目是否核算外币
     */
    public static Map<Long, Boolean> isSupportOtherCurrency(Set<Long> accountIds) {
        return readAccountField(accountIds, "isothercurrency", DynamicObject::getBoolean);
    }

    /**
     * One query reads the id plus the given field, and the reader picks the typed getter, for
     * example DynamicObject::getInt for directioncontrol. The map is keyed by account id and sized
     * to the requested ids, and ids not found are left out.
     */
    private static <T> Map<Long, T> readAccountField(Set<Long> accountIds, String field, BiFunction<DynamicObject, String, T> reader) {
        Map<Long, T> values = new HashMap<>(accountIds.size());
        for (DynamicObject account : QueryServiceHelper.query(ENTITY_ACCOUNT, "id, " + field,
                new QFilter("id", "in", accountIds).toArray())) {
            values.put(account.getLong("id"), reader.apply(account, field));
        }
        return values;
    }

    /**
     * 科目必录核算维度数
     */
    public static Map<Long, Integer> getAllCheckitementry(Set<Long> accountIds) {
        return countRequiredCheckItems(ENTITY_ACCOUNT, accountIds);
    }

    /**
     * 主表项目（现金流量项目）必录核算维度数
     */
    public static Map<Long, Integer> getAllMaincfItemCheckitementry(Set<Long> maincfItemIds) {
        return countRequiredCheckItems("gl_cashflowitem", maincfItemIds);
    }

    private static Map<Long, Integer> countRequiredCheckItems(String entityName, Set<Long> ids) {
        Map<Long, Integer> counts = new HashMap<>(ids.size());
        // The filter on checkitementry.isrequire keeps one result row per required dimension, so
        // merge counts them. An account with one required and one optional dimension maps to 1,
        // and an id with no required dimension is absent, not 0.
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id, checkitementry.isrequire",
                new QFilter[] {new QFilter("id", "in", ids), new QFilter("checkitementry.isrequire", "=", true)})) {
            counts.merge(row.getLong("id"), 1, Integer::sum);
        }
        return counts;
    }

    /**
     * 账簿的期间类型（bookInfo）与当前期间开始日期（dateInfo），均以“组织id_账簿类型id”为key
     */
    public static Map<String, Map<String, Object>> getAllPeriodWithBook(Set<Long> orgIds, Set<Long> bookTypeIds) {
        Map<String, Object> bookInfo = new HashMap<>(orgIds.size());
        Map<String, Object> dateInfo = new HashMap<>(orgIds.size());
        for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "org, bookstype, periodtype, curperiod.begindate",
                new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("bookstype", "in", bookTypeIds)})) {
            // The key joins org id and book type id with an underscore, for example 10_20; if two
            // books share a key, the later row overwrites both values.
            String key = book.getLong("org") + "_" + book.getLong("bookstype");
            bookInfo.put(key, book.getLong("periodtype"));
            dateInfo.put(key, book.getDate("curperiod.begindate"));
        }
        // The two inner maps share their keys and are returned under the fixed names bookInfo and
        // dateInfo.
        Map<String, Map<String, Object>> allBookInfo = new HashMap<>(2);
        allBookInfo.put("bookInfo", bookInfo);
        allBookInfo.put("dateInfo", dateInfo);
        return allBookInfo;
    }

    /**
     * 科目自带的计量单位id
     */
    public static Long getUnitIdBasedAccountSubject(DynamicObject account) {
        // The id is read directly from measureunit_id without loading the unit; the submit test
        // expects this value to end up in the tally row's unit field.
        return account.getLong("measureunit_id");
    }
}
