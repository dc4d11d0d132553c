/*
 * Part of the stand-in for the host platform (not its code): the example start. It plays the
 * host's part: stores the base data one payment bill needs, runs "submit" on two bills of
 * fr_glreim_paybill through the operation service and prints what the operation reports.
 */
package standin;

import java.math.BigDecimal;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Example {

    public static void main(String[] args) {
        Store.reset();
        DynamicObject settleType = base("bd_settlementtype", "settlementtype", "1");
        DynamicObject bank = base("bd_bebank", "enable", true);
        DynamicObject good = bill("FKSQ-0001", settleType, bank, "6222000011112222");
        DynamicObject bad = bill("FKSQ-0002", settleType, bank, "6222 0000 3333");
        OperationResult result = OperationServiceHelper.executeOperate("submit", "fr_glreim_paybill",
                new DynamicObject[] {good, bad}, OperateOption.create());
        System.out.println("success: " + result.isSuccess());
        System.out.println("success ids: " + result.getSuccessPkIds() + " (" + good.getString("billno") + " = " + good.getPkValue() + ")");
        System.out.println("plan row unpaid amount of " + good.getString("billno") + ": "
                + Store.get("fr_glreim_paybill", good.getPkValue()).getDynamicObjectCollection("paymentplan").get(0).get("unpayamount"));
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            System.out.println("message: " + error.getMessage());
        }
    }

    private static DynamicObject base(String entity, String field, Object value) {
        DynamicObject object = new DynamicObject(entity);
        object.set(field, value);
        return SaveServiceHelper.save(new DynamicObject[] {object})[0];
    }

    private static DynamicObject bill(String billNo, DynamicObject settleType, DynamicObject bank, String payeeAccount) {
        DynamicObject bill = new DynamicObject("fr_glreim_paybill");
        bill.set("billno", billNo);
        bill.set("totalamount", new BigDecimal("300"));
        bill.set("settletype", settleType);
        bill.set("payeraccount", "6222000099998888");
        bill.set("payerbank", bank);
        bill.set("payeebank", bank);
        bill.set("payeeaccount", payeeAccount);
        bill.getDynamicObjectCollection("paymentplan").addNew().set("payamount", new BigDecimal("300"));
        DynamicObject tally = bill.getDynamicObjectCollection("tallydetails").addNew();
        tally.set("salarypaytype", "B");
        tally.set("tallyamount", new BigDecimal("300"));
        return bill;
    }
}
