/*
 * Runs the host's submit operation on fr_manualtallybill bills against a store that is emptied and
 * reseeded before each test. The seed is one company, a book type whose book uses a December
 * current period, a new account table, two dimension types and the cash and income accounts. bill
 * builds a balanced bill that credits an income account numbered 6001 in an old table. The tests
 * expect submit to swap that account for the current table's 6001 and to rebuild its dimension
 * rows. Each rule test breaks one thing in a fresh bill and expects exactly one message, and no
 * key among the successful ones.
 */
package kd.fi.fr.opplugin;

import static kd.fi.fr.TestData.d;
import static kd.fi.fr.TestData.date;
import static kd.fi.fr.TestData.messages;
import static kd.fi.fr.TestData.obj;
import static kd.fi.fr.TestData.row;
import static kd.fi.fr.TestData.run;
import static kd.fi.fr.TestData.saved;
import static kd.fi.fr.TestData.with;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import standin.Store;

/** fr_manualtallybill: submit. */
class ManualTallySubmitTest {
    private static final String BILL = "fr_manualtallybill";
    private static final String ENTRY = "tallyentryentity";
    private DynamicObject company;
    private DynamicObject bookType;
    private DynamicObject period;
    private DynamicObject november;
    private DynamicObject newTable;
    private DynamicObject dimA;
    private DynamicObject dimB;
    private DynamicObject income;
    private DynamicObject oldIncome;
    private DynamicObject cash;
    private DynamicObject cashFlowItem;

    @BeforeEach
    void setUp() {
        // Reset first so records saved by an earlier test can't match these queries.
        Store.reset();
        company = saved("bos_org");
        bookType = saved("bd_accountbookstype");
        DynamicObject periodType = saved("bd_periodtype");
        period = saved("bd_period", "periodtype", periodType, "begindate", date("2026-12-01"), "enddate", date("2026-12-31"));
        november = saved("bd_period", "periodtype", periodType, "begindate", date("2026-11-01"), "enddate", date("2026-11-30"));
        newTable = saved("bd_accounttable");
        // Links company and book type to the new table and to the December period as current;
        // bills in the tests use this pair.
        saved("gl_accountbook", "org", company, "bookstype", bookType, "accounttable", newTable, "periodtype", periodType,
                "curperiod", period);
        dimA = saved("bd_asstacttype", "valuetype", "1");
        dimB = saved("bd_asstacttype", "valuetype", "3");
        cash = account("1001", "iscash", true);
        // Income shares number 6001 with oldIncome but sits in the current table, with one
        // required (dimA) and one optional (dimB) dimension and its own unit.
        income = with(obj("bd_accountview"), "number", "6001", "accounttable", newTable, "ctrlstrategy", "1", "isleaf", true,
                "status", "C", "enable", true, "startdate", date("2000-01-01"), "enddate", date("2099-12-31"), "measureunit", saved("bd_measureunits"));
        row(income, "checkitementry", "asstactitem", dimA, "isrequire", true);
        row(income, "checkitementry", "asstactitem", dimB, "isrequire", false);
        SaveServiceHelper.save(new DynamicObject[] {income});
        // This row ties income to the company in t_bd_account_u.
        DB.execute(DBRoute.of("fi"), "insert into t_bd_account_u values (?, ?)", income.getPkValue(), company.getPkValue());
        // oldIncome sits in a table that no account book points to, which is the account the
        // credit row starts with.
        oldIncome = saved("bd_accountview", "number", "6001", "accounttable", saved("bd_accounttable"));
        cashFlowItem = saved("gl_cashflowitem", "direction", "i");
    }

    /** An account of the current table, shared with every org. */
    private DynamicObject account(String number, Object... fieldValues) {
        DynamicObject account = obj("bd_accountview", "number", number, "accounttable", newTable, "ctrlstrategy", "5", "isleaf", true,
                "status", "C", "enable", true, "startdate", date("2000-01-01"), "enddate", date("2099-12-31"));
        return SaveServiceHelper.save(new DynamicObject[] {with(account, fieldValues)})[0];
    }

    /** Debit 100 on cash; credit 100 on the old table's income account, with a cash flow item and dimensions. */
    private DynamicObject bill(String billNo) {
        DynamicObject bill = obj(BILL, "billno", billNo, "tallycompany", company, "accountbook", bookType, "period", period,
                "bookdate", date("2026-12-15"), "bizdate", date("2026-12-10"),
                "currency", saved("bd_currency", "amtprecision", 2, "priceprecision", 4));
        // The debit of 100 on cash and the credit of 100 below balance the bill; several refusal
        // cases change just one of these numbers.
        row(bill, ENTRY, "account", cash, "standardamount", d("100"), "loanstanamount", d("0"));
        DynamicObject credit = row(bill, ENTRY, "account", oldIncome, "standardamount", d("0"), "loanstanamount", d("100"),
                "maincfitem", cashFlowItem, "maincfamount", d("100"));
        // dimA carries value 501; the second dimension type is one that income does not have.
        row(credit, "asstactentry", "fieldname", dimA, "value_id", 501L);
        row(credit, "asstactentry", "fieldname", saved("bd_asstacttype"), "value_id", 502L);
        return bill;
    }

    /**
     * Zero-based: index 1 is the credit row, which messages call 第2行.
     */
    private static DynamicObject entry(DynamicObject bill, int index) {
        return bill.getDynamicObjectCollection(ENTRY).get(index);
    }

    @Test
    void balancedBillSubmitsWithAccountsOfTheCurrentTable() {
        DynamicObject bill = bill("M1");
        OperationResult result = run("submit", BILL, bill);
        assertTrue(result.isSuccess(), messages(result));

        // The bill is read back from the store so the assertions see what submit saved, not the
        // in-memory object.
        DynamicObject credit = entry(Store.get(BILL, bill.getPkValue()), 1);
        assertEquals(income.getPkValue(), credit.getDynamicObject("account").getPkValue());
        assertEquals(income.getLong("measureunit_id"), credit.getLong("unit"));
        DynamicObjectCollection dims = credit.getDynamicObjectCollection("asstactentry");
        // The rebuilt rows follow income's dimensions in order: dimA keeps 501 from the bill, dimB
        // gets 0 since the bill had none, and the extra type with 502 is gone.
        assertEquals(List.of(dimA.getPkValue(), dimB.getPkValue()), List.of(dims.get(0).get("fieldname_id"), dims.get(1).get("fieldname_id")));
        assertEquals(List.of(501L, 0L, true), List.of(dims.get(0).getLong("value_id"), dims.get(1).getLong("value_id"), dims.get(0).getBoolean("isrequire")));
    }

    /**
     * Builds a fresh bill each time, so only the change made by breakBill differs from a bill that
     * submits.
     */
    private void assertRefused(String expected, Consumer<DynamicObject> breakBill) {
        DynamicObject bill = bill("M1");
        breakBill.accept(bill);
        OperationResult result = run("submit", BILL, bill);
        // An exact match with the joined messages, so a second error on the same bill would also
        // fail the test.
        assertEquals(expected, messages(result));
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    void eachRuleAloneRefusesTheBill() {
        // State saved in this method carries on to the later calls in it, such as itemWithDim and
        // the parameter set near the end.
        assertRefused("请先在会计账簿配置科目表。", b -> b.set("accountbook", saved("bd_accountbookstype")));
        assertRefused("该组织下找不到编码为：9999的科目数据，或该科目不是明细科目。",
                b -> entry(b, 0).set("account", saved("bd_accountview", "number", "9999", "accounttable", newTable)));
        assertRefused("单据为导入数据，请先执行导入校验。", b -> with(b, "importtag", true, "verifytag", "N"));
        assertRefused("记账明细第2行，请填写借贷金额。", b -> entry(b, 1).set("loanstanamount", d("0")));
        assertRefused("记账明细第2行，科目“2202”：方向控制为“借方”。", b -> entry(b, 1).set("account", account("2202", "directioncontrol", 2)));
        // Debit 90 against credit 100 breaks the balance.
        assertRefused("借方金额合计不等于贷方金额合计，请核查。", b -> entry(b, 0).set("standardamount", d("90")));
        assertRefused("单价应该大于0。", b -> with(entry(b, 0), "price", d("-1"), "baseprice", d("1")));
        // baseprice 10 × quantities 3 = 30 differs from the oriamount of 31.
        assertRefused("第2行单价*数量与实际发生额不符。", b -> with(entry(b, 1), "account", account("1403", "isqty", true),
                "baseprice", d("10"), "quantities", d("3"), "oriamount", d("31")));
        assertRefused("业务日期不能晚于记账日期。", b -> b.set("bizdate", date("2026-12-16")));
        assertRefused("科目往来核算维度打开时，到期日不能为空。", b -> entry(b, 0).set("account", account("1122", "accheck", true)));
        assertRefused("记账明细第2行，核算维度存在未填写必录项，请检查。",
                b -> entry(b, 1).getDynamicObjectCollection("asstactentry").get(0).set("value_id", 0L));
        DynamicObject itemWithDim = saved("gl_cashflowitem", "direction", "i");
        row(itemWithDim, "checkitementry", "asstactitem", dimA, "isrequire", true);
        SaveServiceHelper.save(new DynamicObject[] {itemWithDim});
        assertRefused("记账明细第2行，主表核算维度存在未填写必录项，请检查。", b -> row(with(entry(b, 1), "maincfitem", itemWithDim),
                "mainasstactentry", "mainfieldname", dimA, "mainisrequire", true));
        // Credit 100 minus a cash flow amount of 60 leaves the 40 that the message names.
        assertRefused("现金流量科目的金额未全部指定现金流量项目，未指定金额为“40”。", b -> entry(b, 1).set("maincfamount", d("60")));
        // The first case keeps the 2026-12-15 book date, which lies outside November; the second
        // moves the dates into November, a period that starts before the December current period.
        assertRefused("选定的记账日期不在记账期间范围内，请重新选择。", b -> b.set("period", november));
        assertRefused("选定的记账日期不在记账期间范围内，请重新选择。", b -> with(b, "period", november, "bookdate", date("2026-11-15"),
                "bizdate", date("2026-11-15")));
        // Sets the company's checkmaincf parameter to "1", placed last so only the final case runs
        // with it on.
        SystemParamServiceHelper.saveAppParameter(new AppParam("83bfebc8000017ac", company.getLong("id")), "checkmaincf", "1");
        assertRefused("主表项目未指定。", b -> entry(b, 1).set("maincfitem", null));
    }

    @Test
    void dueDateIsCheckedAgainstTheBusinessDateOnlyWhenThereIsOne() {
        DynamicObject partner = account("1122", "accheck", true);
        // An expiry date of 12-09 lies before the bill's business date of 12-10.
        assertRefused("记账明细的到期日不能早于业务日期。", b -> with(entry(b, 1), "account", partner, "expiredate", date("2026-12-09")));
        DynamicObject bill = bill("M1");
        with(entry(bill, 1), "account", partner, "expiredate", date("2026-12-09"));
        // With no business date, the same 12-09 expiry date passes.
        bill.set("bizdate", null);
        OperationResult result = run("submit", BILL, bill);
        assertTrue(result.isSuccess(), messages(result));
    }

    @Test
    void onlyTheFailingBillIsDroppedWithOneMessage() {
        DynamicObject good = bill("M1");
        DynamicObject bad = bill("M2");
        // bad breaks two rules, missing credit amount and business date after the book date, yet
        // only the first message is expected.
        entry(bad, 1).set("loanstanamount", d("0"));
        bad.set("bizdate", date("2026-12-16"));
        OperationResult result = run("submit", BILL, good, bad);
        assertEquals("记账明细第2行，请填写借贷金额。", messages(result));
        // good still submits in the same call; only bad is dropped.
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
    }
}
