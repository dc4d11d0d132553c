/*
 * Runs the submit operation on fr_glreim_paybill bills and checks which bills pass, the messages
 * of those that fail, and the amounts written to the stored copies. Each test starts from an empty
 * Store, with one settlement type and one enabled bank made in setUp. The bill helper builds bills
 * from those two records, and pushed turns such a bill into one that refers back to a receipt
 * bill. Results are read back from Store, so a bill that submit refuses is expected to be absent
 * there.
 */
package kd.fi.fr.opplugin;

import static kd.fi.fr.TestData.d;
import static kd.fi.fr.TestData.messages;
import static kd.fi.fr.TestData.obj;
import static kd.fi.fr.TestData.row;
import static kd.fi.fr.TestData.run;
import static kd.fi.fr.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fr.enums.RequestBillTypeEnum;
import standin.Store;

/** fr_glreim_paybill: submit. */
class PayBillSubmitTest {
    private static final String PAYBILL = "fr_glreim_paybill";
    private DynamicObject bankType;
    private DynamicObject bank;

    @BeforeEach
    void setUp() {
        Store.reset();
        bankType = saved("bd_settlementtype", "settlementtype", "1");
        bank = saved("bd_bebank", "enable", true);
    }

    /**
     * Gives an unsaved bill with one paymentplan row per amount. The header total is set apart
     * from the plan rows, so a test can make the two disagree. All banks are the enabled one and
     * all accounts are digits only, so a bill fails only for what a test changes.
     */
    private DynamicObject bill(String billNo, String total, String... planAmounts) {
        DynamicObject bill = obj(PAYBILL, "billno", billNo, "totalamount", d(total), "settletype", bankType,
                "payeraccount", "6222001", "payerbank", bank, "payeebank", bank, "payeeaccount", "6222002");
        for (String amount : planAmounts) {
            row(bill, "paymentplan", "payamount", d(amount), "mutilpayeebank", bank, "mutilpayeeaccount", "6222003");
        }
        return bill;
    }

    @Test
    void submitsSingleAndMultiPayeeBillsAndSetsAmounts() {
        DynamicObject single = bill("P1", "300", "300");
        // Row B has tally 300 and unreceived 0; row A has tally 50 and unreceived 7. After submit,
        // the B row's unreceiveamt must become its tally of 300, while the A row keeps 7.
        row(single, "tallydetails", "salarypaytype", "B", "tallyamount", d("300"), "unreceiveamt", d("0"));
        row(single, "tallydetails", "salarypaytype", "A", "tallyamount", d("50"), "unreceiveamt", d("7"));
        DynamicObject multi = bill("P2", "300", "100", "200");
        multi.set("ismultipayee", true);

        OperationResult result = run("submit", PAYBILL, single, multi);

        assertTrue(result.isSuccess(), messages(result));
        assertEquals(2, result.getSuccessPkIds().size());
        DynamicObject stored = Store.get(PAYBILL, single.getPkValue());
        assertEquals(d("300"), stored.getDynamicObjectCollection("tallydetails").get(0).get("unreceiveamt"));
        assertEquals(d("7"), stored.getDynamicObjectCollection("tallydetails").get(1).get("unreceiveamt"));
        // The multi-payee bill's second plan row has payamount 200, and submit is expected to copy
        // it into unpayamount.
        assertEquals(d("200"), Store.get(PAYBILL, multi.getPkValue()).getDynamicObjectCollection("paymentplan").get(1).get("unpayamount"));
    }

    @Test
    void submitValidatorRulesFailOnlyTheirBill() {
        // A header total of 300 against plan rows of 100 + 150 = 250 breaks the amount rule.
        DynamicObject unequal = bill("P1", "300", "100", "150");
        DynamicObject cash = bill("P2", "100", "100");
        cash.set("settletype", saved("bd_settlementtype", "settlementtype", "0"));
        DynamicObject noBank = bill("P3", "100", "100");
        noBank.set("payerbank", null);
        DynamicObject disabled = bill("P4", "300", "100", "100", "100");
        disabled.set("ismultipayee", true);
        // Row 2 has no bank and row 3 has a disabled one. The expected message names only the
        // third row, so a missing bank on a multi-payee row raises nothing here.
        disabled.getDynamicObjectCollection("paymentplan").get(1).set("mutilpayeebank", null);
        disabled.getDynamicObjectCollection("paymentplan").get(2).set("mutilpayeebank", saved("bd_bebank", "enable", false));
        DynamicObject good = bill("P5", "100", "100");

        OperationResult result = run("submit", PAYBILL, unequal, cash, noBank, disabled, good);

        assertFalse(result.isSuccess());
        // The four broken bills give one message line each, in the order they were passed, and
        // only the good bill succeeds.
        assertEquals(java.util.List.of(good.getPkValue()), result.getSuccessPkIds());
        assertEquals("记账明细总金额、付款计划总金额必须相等。\n付款现金账户不能为空。\n付款银行不能为空。\n"
                + "单据【P4]】付款计划中第3行的开户银行已被禁用。\r\n", messages(result));
        assertNull(Store.get(PAYBILL, unequal.getPkValue()));
    }

    @Test
    void pushedFromReceiptChecksPrepaidsupEntriesAndAmountSigns() {
        DynamicObject payee = saved("bd_supplier");
        DynamicObject rec = obj("fr_glreim_recbill");
        row(rec, "settleentry", "recamount", d("100"));
        row(rec, "settleentry", "recamount", d("0"));
        SaveServiceHelper.save(new DynamicObject[] {rec});
        // These entry ids exist only after the save above. Later bills point at them as text
        // through psourceentryid.
        long positive = rec.getDynamicObjectCollection("settleentry").get(0).getLong("id");
        long zero = rec.getDynamicObjectCollection("settleentry").get(1).getLong("id");

        // Two bills break the prepaid rule in different ways: pay type A with the payee as prepaid
        // supplier, and type C with another supplier. Both give the same message.
        DynamicObject wrongType = pushed("P1", RequestBillTypeEnum.SALARYREQUEST, payee, "A", payee, "10");
        DynamicObject otherPayee = pushed("P2", RequestBillTypeEnum.INSURANCEREQUEST, payee, "C", saved("bd_supplier"), "10");
        DynamicObject empty = pushed("P3", RequestBillTypeEnum.REIMPAYBILL, payee, null, null, "10");
        // A plan amount of -50 against a source row of 100 changes sign and is refused. A plan of
        // 0 against the row of 0 in zeros passes.
        DynamicObject sign = pushed("P4", RequestBillTypeEnum.REIMPAYBILL, payee, "C", payee, "-50");
        sign.getDynamicObjectCollection("paymentplan").get(0).set("psourceentryid", String.valueOf(positive));
        DynamicObject zeros = pushed("P5", RequestBillTypeEnum.REIMPAYBILL, payee, "C", payee, "0");
        zeros.getDynamicObjectCollection("paymentplan").get(0).set("psourceentryid", String.valueOf(zero));
        SaveServiceHelper.save(new DynamicObject[] {wrongType, otherPayee, empty, sign, zeros});

        OperationResult result = run("submit", PAYBILL, wrongType, otherPayee, empty, sign, zeros);

        String prepaid = "收款协同生成付款，薪酬发放报账单记账明细行的“薪酬发放类型”必须为被代垫，且“代垫方”与“收款方”需保持一致。";
        assertEquals(prepaid + "\n" + prepaid + "\n记账明细或付款计划分录为空，请整单删除。\n"
                + "付款计划分录行号1：仅允许同方向金额修改，正数金额仅能修改为正数金额，负数金额仅能修改为负数金额。", messages(result));
        assertEquals(java.util.List.of(zeros.getPkValue()), result.getSuccessPkIds());
    }

    /**
     * Makes a bill marked as pushed from a receipt, with the payee's id as text in payeeid. It
     * gets one tallydetails row only when salaryPayType is given, so null yields a bill with no
     * tally rows.
     */
    private DynamicObject pushed(String billNo, RequestBillTypeEnum type, DynamicObject payee, String salaryPayType,
            DynamicObject prepaidsup, String planAmount) {
        DynamicObject bill = bill(billNo, planAmount, planAmount);
        bill.set("sourcebilltype", "glrecbill");
        bill.set("sourcebillid", "42");
        bill.set("requestbilltype", type.getValue());
        bill.set("payeeid", String.valueOf(payee.getPkValue()));
        if (salaryPayType != null) {
            row(bill, "tallydetails", "salarypaytype", salaryPayType, "prepaidsup", prepaidsup);
        }
        return bill;
    }

    @Test
    void payeeAccountWithBlanksOrLettersIsRefused() {
        DynamicObject blanks = bill("P1", "100", "100");
        blanks.set("payeeaccount", "6222 0001");
        // A space in the header payee account alone makes submit refuse the bill, and the message
        // quotes the account as typed.
        assertEquals("单据【P1】的收款账号“6222 0001”含有空格，请删除空格。", messages(run("submit", PAYBILL, blanks)));

        DynamicObject letters = bill("P2", "100", "100");
        letters.set("ismultipayee", true);
        // With ismultipayee set, the account checked is the plan row's mutilpayeeaccount, and a
        // letter in it is refused.
        letters.getDynamicObjectCollection("paymentplan").get(0).set("mutilpayeeaccount", "6222X");
        OperationResult result = run("submit", PAYBILL, letters);
        assertFalse(result.isSuccess());
        assertEquals("单据【P2】的收款账号“6222X”不正确，银行账号只能由数字组成。", result.getMessage());
        assertNull(Store.get(PAYBILL, letters.getPkValue()));
    }
}
