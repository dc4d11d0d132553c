/*
 * Runs the unaudit operation on stored fr_glreim_paybill bills and checks four conditions that
 * block it: a voucher, a receipt change detail, a receipt write-off entry carrying the bill
 * number, and remarks too long to store. Per flag, the bill helper writes the downstream rows
 * through Store or through DB on the fi route. It then puts the remark text into the shared option
 * under the bill number plus "msg".
 */
package kd.fi.fr.opplugin;

import static kd.fi.fr.TestData.messages;
import static kd.fi.fr.TestData.run;
import static kd.fi.fr.TestData.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.fr.opplugin.validator.GLReimPayBillUnauditValidator;
import standin.Store;

/** fr_glreim_paybill: unaudit. */
class PayBillUnauditTest {
    private static final String VOUCHER = "该单据已生成凭证，不允许反审核。如确定要反审核，请先删除关联的凭证。";
    private static final String CHANGE = "存在下游收款信息变更单（BG-1），不可以操作反审核，请删除下游单据。";
    private static final String WRITE_OFF = "当前单据已被总账收款报账单”[SK-1]”核销引用，不允许反审核，请先取消核销引用。";
    private static final String REMARK = "本单据多次反审核意见累计字符超出数据库字符最大值255。";
    private static final DBRoute FI = DBRoute.of("fi");
    private final OperateOption option = OperateOption.create();

    @BeforeEach
    void setUp() {
        Store.reset();
    }

    /**
     * Because 7 characters are added to remarkLength, 248 makes 255 characters and unaudits, while
     * 249 makes 256 and gives the remark message.
     */
    private DynamicObject bill(String billNo, boolean voucher, boolean changeBill, boolean writeOff, int remarkLength) {
        DynamicObject bill = saved("fr_glreim_paybill", "billno", billNo, "unauditmsg", "again");
        if (voucher) {
            saved("gl_voucher", "sourcebill", bill.getPkValue());
        }
        if (changeBill) {
            DB.execute(FI, "insert into t_fr_receiptchangebill values (7, 'BG-1')");
            // Both detail rows point at the same bill, yet the expected message names BG-1 only
            // once.
            DB.execute(FI, "insert into t_fr_receiptchangedetail (fid, fsourcebillid) values (7, ?), (7, ?)",
                    bill.getPkValue().toString(), bill.getPkValue().toString());
        }
        if (writeOff) {
            DB.execute(FI, "insert into t_fr_glrrecbill values (8, 'SK-1')");
            DB.execute(FI, "insert into t_fr_glrreccaventry (fid, fsourcebillno) values (8, ?)", billNo);
        }
        // with "\r\n" and "again", the remarks come to remarkLength + 7 characters
        option.setVariableValue(billNo + "msg", "x".repeat(remarkLength));
        return bill;
    }

    @Test
    void billWithNothingDownstreamUnaudits() {
        // This voucher's sourcebill is 1, not the bill's id, so it must not count against the
        // bill.
        saved("gl_voucher", "sourcebill", 1L);
        DynamicObject bill = bill("P1", false, false, false, 248);
        OperationResult result = run("unaudit", "fr_glreim_paybill", option, bill);
        assertTrue(result.isSuccess(), messages(result));
        assertEquals(java.util.List.of(bill.getPkValue()), result.getSuccessPkIds());
    }

    @Test
    void eachConditionAloneGivesItsOwnMessage() {
        OperationResult result = run("unaudit", "fr_glreim_paybill", option, bill("P1", true, false, false, 0),
                bill("P2", false, true, false, 0), bill("P3", false, false, true, 0), bill("P4", false, false, false, 249));
        // Each bill meets one condition, and the expected text has one error per bill in input
        // order.
        assertEquals(VOUCHER + "\r\n\n" + CHANGE + "\r\n\n" + WRITE_OFF + "\r\n\n" + REMARK + "\r\n", messages(result));
    }

    @Test
    void allConditionsGiveOneMessageOfFourLines() {
        OperationResult result = run("unaudit", "fr_glreim_paybill", option, bill("P1", true, true, true, 249));
        // When every condition holds, the bill gets a single error whose text holds all four lines
        // in this order.
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals(VOUCHER + "\r\n" + CHANGE + "\r\n" + WRITE_OFF + "\r\n" + REMARK + "\r\n", messages(result));
    }

    @Test
    void otherOperationKeysCheckNothing() {
        DynamicObject bill = bill("P1", true, true, true, 249);
        GLReimPayBillUnauditValidator validator = new GLReimPayBillUnauditValidator();
        // Under the audit key, the validator adds no error even though this bill meets all four
        // conditions.
        validator.initialize(new ExtendedDataEntity[] {new ExtendedDataEntity(bill, 0)}, "audit", option);
        validator.validate();
        assertTrue(validator.getValidateResult().getAllErrorInfo().isEmpty());
    }
}
