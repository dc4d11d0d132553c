/*
 * The kinds of reimbursement bill, each with the value stored in a bill's requestbilltype field.
 */
package kd.fi.fr.enums;

/**
 * @description 报账单据类型
 */
public enum RequestBillTypeEnum {
    /** 工资付款申请 */
    SALARYREQUEST("salaryrequest"),
    /** 保险付款申请 */
    INSURANCEREQUEST("insurancerequest"),
    /** 通用付款申请 */
    REIMPAYBILL("reimpaybill"),
    /** 普通收款单 */
    NORMALRECEIPTBILL("normalreceiptbill"),
    /** 工资发放代付收款单 */
    SALARYSUBSTITUTERECEIPTBILL("salarysubstitutereceiptbill"),
    /** 资金划转代付收款单 */
    FUNDSUBSTITUTERECEIPTBILL("fundsubstitutereceiptbill");

    private final String value;

    RequestBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
