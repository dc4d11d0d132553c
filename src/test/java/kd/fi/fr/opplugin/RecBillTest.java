/*
 * Runs save, submit and audit on fr_glreim_recbill bills. The bill helper builds an unsaved normal
 * receipt with one tally row and two settlement rows of 60 and 40 for one customer; only the first
 * row carries the given payer account. payerAccount reads that account back from Store after an
 * operation. The audit test saves its bills directly and uses Store.OPERATIONS and Store.LOG to
 * check which of them lead to a pushandsavepay operation.
 */
package kd.fi.fr.opplugin;

import static kd.fi.fr.TestData.d;
import static kd.fi.fr.TestData.messages;
import static kd.fi.fr.TestData.obj;
import static kd.fi.fr.TestData.row;
import static kd.fi.fr.TestData.run;
import static kd.fi.fr.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.fr.enums.RequestBillTypeEnum;
import standin.Store;

/** fr_glreim_recbill: save, submit and audit. */
class RecBillTest {
    private static final String RECBILL = "fr_glreim_recbill";
    private DynamicObject customer;

    @BeforeEach
    void setUp() {
        Store.reset();
        customer = saved("bd_customer");
    }

    private DynamicObject bill(String billNo, String tallyAmount, String payerAccount) {
        DynamicObject bill = obj(RECBILL, "billno", billNo, "userdept", saved("bos_org"),
                "requestbilltype", RequestBillTypeEnum.NORMALRECEIPTBILL.getValue());
        row(bill, "tallyentry", "tallyamount", d(tallyAmount));
        row(bill, "settleentry", "recamount", d("60"), "customer", customer, "payeraccount", payerAccount);
        row(bill, "settleentry", "recamount", d("40"), "customer", customer, "payeraccount", "6222");
        return bill;
    }

    private static String payerAccount(DynamicObject bill) {
        return Store.get(RECBILL, bill.getPkValue()).getDynamicObjectCollection("settleentry").get(0).getString("payeraccount");
    }

    @Test
    void saveSetsDeptAndRemovesBlanksFromPayerAccounts() {
        DynamicObject first = bill("S1", "100", "6222 0000 1234");
        DynamicObject second = bill("S2", "100", " 6222\t0001 ");
        OperationResult result = run("save", RECBILL, first, second);
        assertTrue(result.isSuccess(), messages(result));
        // Inner spaces are dropped from "6222 0000 1234", and leading, trailing and tab blanks
        // from " 6222\t0001 ".
        assertEquals("622200001234", payerAccount(first));
        assertEquals("62220001", payerAccount(second));
        // Save is expected to copy the id of the userdept reference into dept.
        assertEquals(first.getLong("userdept_id"), Store.get(RECBILL, first.getPkValue()).getLong("dept"));
    }

    @Test
    void saveRefusesUnequalAmountsAndBrokenSaveRules() {
        // A tally of 90 against settlement rows of 60 + 40 = 100 makes this bill unequal.
        DynamicObject unequal = bill("S1", "90", "6222");
        DynamicObject sourced = bill("S2", "100", "6222");
        sourced.set("resourcebillno", "FK-9");
        // The bill names source FK-9, and the added tally row points at entry 77, which no stored
        // bill holds.
        row(sourced, "tallyentry", "tallyamount", d("0"), "resourceentryid", "77");
        // A dash in the account, plus a fund-substitute type with no paytype, gives two lines in
        // one error.
        DynamicObject substitute = bill("S3", "100", "6222-01");
        substitute.set("requestbilltype", RequestBillTypeEnum.FUNDSUBSTITUTERECEIPTBILL.getValue());
        DynamicObject good = bill("S4", "100", "6222");
        good.set("requestbilltype", RequestBillTypeEnum.SALARYSUBSTITUTERECEIPTBILL.getValue());
        good.set("paytype", "A");

        OperationResult result = run("save", RECBILL, unequal, sourced, substitute, good);

        // The unequal bill is passed first, yet its message comes last, so the amount check
        // reports after the other save rules.
        assertEquals("记账明细第1行没有来源单据FK-9的分录，请从来源单据重新生成。\r\n\n"
                + "代付收款单的代付类型不能为空。\r\n结算明细第1行：付款账号只能由数字组成。\r\n\n"
                + "单据S1：记账明细金额合计90与结算明细收款金额合计100不相等。", messages(result));
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
    }

    @Test
    void submitRemovesBlanksAndNeedsCustomerAndPayerAccount() {
        DynamicObject good = bill("S1", "100", "6222 0000 1234");
        // A blank account on the first row and a missing customer on the second both fail this
        // bill, giving one line per row.
        DynamicObject missing = bill("S2", "100", " ");
        missing.getDynamicObjectCollection("settleentry").get(1).set("customer", null);
        OperationResult result = run("submit", RECBILL, good, missing);
        assertEquals("结算明细第1行：付款账号不能为空。\r\n结算明细第2行：客户不能为空。\r\n", messages(result));
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
        // Submit also strips the spaces, as save does.
        assertEquals("622200001234", payerAccount(good));
    }

    @Test
    void auditPushesPaymentOnlyWhenTheOrgParameterAllows() {
        DynamicObject org = saved("bos_org");
        saved("bos_app", "id", "fr-app", "number", "fr");
        SystemParamServiceHelper.saveAppParameter(new AppParam("fr-app", org.getLong("id")), "recpushpay", true);
        // Only this bill has an allowed type, the org whose parameter is on, and no earlier
        // payment bill, so only it is expected to be pushed.
        DynamicObject pushes = saved(RECBILL, "requestbilltype", RequestBillTypeEnum.NORMALRECEIPTBILL.getValue(), "accountingorg", org);
        DynamicObject paramOff = saved(RECBILL, "requestbilltype", RequestBillTypeEnum.FUNDSUBSTITUTERECEIPTBILL.getValue(),
                "accountingorg", saved("bos_org"));
        DynamicObject pushedBefore = saved(RECBILL, "requestbilltype", RequestBillTypeEnum.SALARYSUBSTITUTERECEIPTBILL.getValue(),
                "accountingorg", org);
        // A payment bill already names this receipt as its source, which keeps the receipt from
        // being pushed again.
        saved("fr_glreim_paybill", "sourcebilltype", "glrecbill", "sourcebillid", pushedBefore.getPkValue().toString());
        DynamicObject otherType = saved(RECBILL, "requestbilltype", RequestBillTypeEnum.REIMPAYBILL.getValue(), "accountingorg", org);
        DynamicObject noOrg = saved(RECBILL, "requestbilltype", RequestBillTypeEnum.NORMALRECEIPTBILL.getValue());

        assertTrue(run("audit", RECBILL, pushes, paramOff, pushedBefore, otherType, noOrg).isSuccess());

        List<String> operations = Store.OPERATIONS.stream().map(op -> op[0] + " " + op[1] + " " + op[2]).collect(Collectors.toList());
        assertEquals("pushandsavepay " + RECBILL + " [" + pushes.getPkValue() + "]", operations.get(1));
        // Exactly two operations are recorded, the second being the push of the one bill, and
        // exactly two of the skipped bills log the warning.
        assertEquals(2, operations.size());
        assertEquals(2, Store.LOG.stream().filter(line -> line.startsWith("WARN 未启用或未满足“收款协同付款”参数生效条件")).count());
    }
}
