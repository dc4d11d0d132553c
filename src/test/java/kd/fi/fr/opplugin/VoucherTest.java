/*
 * Runs genvoucher and generatevoucher on fr_manualtallybill and audit on ssc_tallyapplybill. It
 * checks the vouchers made, the isgenvoucher flag and the write-backs recorded in Store. The bill
 * helper saves a balanced bill in the given status, with a debit row and a credit row of 100 on
 * account 1001. vouchers finds gl_voucher records by sourcebill, and isGenVoucher reads the stored
 * flag.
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
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Store;

/** fr_manualtallybill: genvoucher and generatevoucher, ssc_tallyapplybill: audit. */
class VoucherTest {
    private static final String BILL = "fr_manualtallybill";
    private DynamicObject account;

    @BeforeEach
    void setUp() {
        Store.reset();
        account = saved("bd_accountview", "number", "1001");
    }

    private DynamicObject bill(String billNo, String status, String isGenVoucher) {
        DynamicObject bill = obj(BILL, "billno", billNo, "billstatus", status, "isgenvoucher", isGenVoucher);
        row(bill, "tallyentryentity", "account", account, "standardamount", d("100"), "loanstanamount", d("0"));
        row(bill, "tallyentryentity", "account", account, "standardamount", d("0"), "loanstanamount", d("100"));
        return SaveServiceHelper.save(new DynamicObject[] {bill})[0];
    }

    private static DynamicObject[] vouchers(DynamicObject bill) {
        return BusinessDataServiceHelper.load("gl_voucher", "id", new QFilter("sourcebill", "=", bill.getPkValue()).toArray());
    }

    private static String isGenVoucher(DynamicObject bill) {
        return Store.get(BILL, bill.getPkValue()).getString("isgenvoucher");
    }

    @Test
    void genvoucherMakesOneVoucherPerBillAndMarksOnlyTheBillsThatGotOne() {
        DynamicObject first = bill("M1", "C", "0");
        DynamicObject second = bill("M2", "C", "0");
        DynamicObject noAccount = bill("M3", "C", "0");
        noAccount.getDynamicObjectCollection("tallyentryentity").get(0).set("account", null);
        // Saved again so the stored copy also has a first row without an account.
        SaveServiceHelper.save(new DynamicObject[] {noAccount});

        OperationResult result = run("genvoucher", BILL, first, second, noAccount);

        assertEquals("M3: 记账明细第1行科目为空，不能生成凭证。", messages(result));
        // Only M3 fails. The other two bills each still get a voucher and a flag of 1, while M3
        // keeps 0 and has no voucher.
        assertEquals(List.of(first.getPkValue(), second.getPkValue()), result.getSuccessPkIds());
        assertEquals(List.of("1", "1", "0"), List.of(isGenVoucher(first), isGenVoucher(second), isGenVoucher(noAccount)));
        DynamicObject voucher = vouchers(second)[0];
        assertEquals(2, voucher.getDynamicObjectCollection("entries").size());
        // The credit row's loanstanamount of 100 becomes the second voucher entry's creditlocal.
        assertEquals(d("100"), voucher.getDynamicObjectCollection("entries").get(1).get("creditlocal"));
        assertEquals(0, vouchers(noAccount).length);
    }

    @Test
    void validatorRefusesGeneratedAndUnauditedBillsUnlessTheSharedServiceCenterGenerates() {
        DynamicObject generated = bill("M1", "C", "1");
        DynamicObject unaudited = bill("M2", "B", "0");
        // M1 is already marked 1 and M2 has status B instead of C, so both are refused and M2 gets
        // no voucher.
        assertEquals("单据M1已生成凭证，不能重复生成。\n单据M2未审核，不能生成凭证。", messages(run("genvoucher", BILL, generated, unaudited)));
        assertEquals(0, vouchers(unaudited).length);

        OperateOption ssc = OperateOption.create();
        // With ismanualtallybill set to true, the status check is skipped: M2 is now marked 1,
        // while M1 is still refused as already generated.
        ssc.setVariableValue("ismanualtallybill", "true");
        OperationResult result = run("genvoucher", BILL, ssc, generated, unaudited);
        assertEquals("单据M1已生成凭证，不能重复生成。", messages(result));
        assertEquals("1", isGenVoucher(unaudited));
    }

    @Test
    void generatevoucherRunsOnlyTheValidator() {
        DynamicObject generated = bill("M1", "C", "1");
        DynamicObject good = bill("M2", "C", "0");
        // generatevoucher runs the same check but makes no voucher, so the passing bill keeps a
        // flag of 0.
        OperationResult result = run("generatevoucher", BILL, generated, good);
        assertEquals("单据M1已生成凭证，不能重复生成。", messages(result));
        assertEquals(List.of(good.getPkValue()), result.getSuccessPkIds());
        assertEquals(0, vouchers(good).length);
        assertEquals("0", isGenVoucher(good));
    }

    @Test
    void tallyBillAuditChecksReversalRowsAndWritesBackTheAuditedIds() {
        DynamicObject reversal = saved("ssc_tallyapplybill", "billno", "T1", "reversalmark", "1");
        // Rows 100/90 and 30/0 differ, while 50.00/50 are equal in value. The message therefore
        // appears twice, once per differing row, which shows the amounts are compared by value
        // rather than by scale.
        row(reversal, "tallyentryentity", "tallyamount", d("100"), "unoffsetamount", d("90"));
        row(reversal, "tallyentryentity", "tallyamount", d("50.00"), "unoffsetamount", d("50"));
        row(reversal, "tallyentryentity", "tallyamount", d("30"), "unoffsetamount", d("0"));
        DynamicObject normal = saved("ssc_tallyapplybill", "billno", "T2", "reversalmark", "0");
        // A bill whose reversalmark is 0 is not checked, even though its unoffsetamount differs
        // from its tally amount.
        row(normal, "tallyentryentity", "tallyamount", d("100"), "unoffsetamount", d("0"));

        OperationResult result = run("audit", "ssc_tallyapplybill", reversal, normal);

        String message = "单据编号为T1的单据，“记账金额”与“未冲销金额”不相等，不允许审核通过。";
        assertEquals(message + "\n" + message, messages(result));
        assertFalse(result.isSuccess());
        // One write-back is recorded for the whole audit, and it holds only the id of the bill
        // that passed.
        assertEquals(1, Store.WRITE_BACKS.size());
        assertEquals(List.of("ssc_tallyapplybill", "audit", List.of(normal.getPkValue()), DapBuildVoucherCommonUtil.executeType.INSERTWRITE),
                Arrays.asList(Store.WRITE_BACKS.get(0)));
        // Auditing the same normal bill again on its own still succeeds.
        assertTrue(run("audit", "ssc_tallyapplybill", normal).isSuccess());
    }
}
