/*
 * Checks bills before they are submitted and, as a side effect, rewrites each bill's entry
 * accounts. The account on every entry is first replaced with the leaf account of the same number
 * in the account table of the bill's current period. The entry's dimension rows are rebuilt for
 * that account, and their old values are kept where the dimension still applies. Ids from all
 * bills are then collected for batched lookups of account direction, currency support, required
 * dimensions and periods. Finally, a fixed chain of checks runs for each bill, and at most one
 * error message is added per bill.
 */
package kd.fi.fr.opplugin.validator;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.cache.EntityLocalCacheService;
import kd.fi.fr.utils.AccountBookUtil;
import kd.fi.fr.utils.BaseDataHelper;
import kd.fi.fr.utils.PeriodUtil;

/**
 * Validator for the tally bill. Every check reads the entry collection under ENTRY_TALLY. On each
 * entry, standardamount is the debit amount and loanstanamount is the credit amount, as
 * verifyLendEqualLoan and verifyAccountDirection show.
 */
public class ManualTallyBillSubmitValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog(ManualTallyBillSubmitValidator.class);
    /**
     * Sub-entry under each tally entry that holds the account's dimension rows, with fieldname,
     * isrequire, value_id and txtval. versionChange rebuilds it, and verifyAsstactTypeInput reads
     * it.
     */
    private static final String ENTRY_ASSTACT = "asstactentry";
    /**
     * Sub-entry holding the dimension rows of the entry's main cash flow item. Its fields use the
     * main* prefix, as in mainfieldname, mainisrequire, mainvalue_id and maintxtval.
     */
    private static final String ENTRY_MAINASSTACT = "mainasstactentry";

    private static final String ENTRY_TALLY = "tallyentryentity";
    /**
     * Direction codes as found in the map from AccountBookUtil.getAccountDirection. 1 is the
     * default when an account has no entry, so accounts missing from the map are never
     * direction-checked.
     */
    private static final int ACCOUNT_DIRECTION_NOCONTROL = 1;
    /**
     * Debit-only account: verifyAccountDirection rejects any non-zero credit amount on its rows.
     */
    private static final int ACCOUNT_DIRECTION_DEBIT = 2;
    /**
     * Credit-only account: verifyAccountDirection rejects any non-zero debit amount on its rows.
     */
    private static final int ACCOUNT_DIRECTION_CREDIT = 3;

    @Override
    public void validate() {
        // These sets are filled across all bills so that each lookup below runs once per batch,
        // not once per bill.
        Set<Long> orgIds = new HashSet<>(50);
        Set<Long> bookIds = new HashSet<>(50);
        Set<Long> accountIds = new HashSet<>(50);
        Set<Long> maincfItemIds = new HashSet<>(50);
        // Keyed by "orgId_bookTypeId", the same key built in verifyPeriod and
        // getPeriodByDateGroup. For example, company 100 with book type 200 gives "100_200",
        // which maps to every distinct book date used by bills of that pair.
        Map<String, Set<Date>> bookInfoTobookdate = new HashMap<>(50);
        // 历史单据的科目按当前期间的科目表重新匹配
        versionChange(this.dataEntities);
        // 准备数据
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject dynObj = dataEntity.getDataEntity();
            Long orgId = dynObj.getLong("tallyCompany_id");
            Long bookstypeId = dynObj.getLong("accountBook_id");
            // getLong returns 0 for an empty reference, so a bill with no company still gets a key
            // like "0_200". verifyPeriod later skips such bills.
            String uniqueId = String.valueOf(orgId) + "_" + String.valueOf(bookstypeId);
            Date bookDate = dynObj.getDate("bookdate");
            if (bookInfoTobookdate.containsKey(uniqueId)) {
                bookInfoTobookdate.get(uniqueId).add(bookDate);
            } else {
                Set<Date> bookdates = new HashSet<>(50);
                bookdates.add(bookDate);
                bookInfoTobookdate.put(uniqueId, bookdates);
            }
            orgIds.add(orgId);
            bookIds.add(bookstypeId);
            DynamicObjectCollection entrys = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject dyo = entrys.get(i);
                DynamicObject account = dyo.getDynamicObject("account");
                if (account != null) {
                    // Only entries that have an account add an id. Entries without one fall back
                    // to the defaults that the checks use for missing map keys.
                    accountIds.add((Long)account.getPkValue());
                }
                DynamicObject maincfItem = dyo.getDynamicObject("maincfitem");
                if (maincfItem != null) {
                    maincfItemIds.add((Long)maincfItem.getPkValue());
                }
            }
        }
        // All five lookups run once with the merged id sets. Each check then reads its map by id
        // and treats a missing key as "no rule": direction 1, no foreign currency, zero required
        // dimensions.
        Map<Long, Integer> accountDirections = AccountBookUtil.getAccountDirection(accountIds);
        Map<Long, Boolean> accountSupportCurrencys = AccountBookUtil.isSupportOtherCurrency(accountIds);
        Map<Long, Integer> accountCheckitementrys = AccountBookUtil.getAllCheckitementry(accountIds);
        Map<Long, Integer> maincfItemCheckitementrys = AccountBookUtil.getAllMaincfItemCheckitementry(maincfItemIds);
        Map<String, Map<String, Object>> allbookInfo =
            AccountBookUtil.getAllPeriodWithBook(orgIds, bookIds);
        // Periods are resolved once per distinct (company, book type, book date), not once per
        // bill, so bills sharing a date reuse the same array.
        Map<String, Map<Date, DynamicObject[]>> periodsByGroup = getPeriodByDateGroup(bookInfoTobookdate, allbookInfo);

        // The checks run in this order. Each one except verifyPeriod returns at once if errorMsg
        // already has text, so a bill reports only the first failing check, plus any period
        // message.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            verifyImportVerifyStatus(errorMsg, dataEntity);
            verifyAmountMustInput(errorMsg, dataEntity);
            verifyAccountDirection(errorMsg, dataEntity, accountDirections);

            verifyLendEqualLoan(errorMsg, dataEntity);
            verifyPrice(errorMsg, dataEntity);
            verifyProduct(errorMsg, dataEntity, accountSupportCurrencys);
            verifyBizDate(errorMsg, dataEntity);
            verifyExpireDate(errorMsg, dataEntity);
            verifyAsstactTypeInput(errorMsg, dataEntity, accountCheckitementrys);
            verifyMainAsstactTypeInput(errorMsg, dataEntity, maincfItemCheckitementrys);
            verifyMaincfItem(errorMsg, dataEntity);
            verifyMaincfAmount(errorMsg, dataEntity);
            verifyPeriod(errorMsg, dataEntity, allbookInfo, periodsByGroup);

            // A single Error-level message per bill. Bills with no problems get nothing added.
            if (errorMsg.length() > 0) {
                addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }

    }

    /**
     * 校验日期对应期间是否与输入期间一致
     */
    private void verifyPeriod(StringBuilder errorMsg, ExtendedDataEntity dataEntity,
        Map<String, Map<String, Object>> allbookInfo, Map<String, Map<Date, DynamicObject[]>> periodsByGroup) {
        // Reads the same company and book type ids as validate. This produces the same key, which
        // always exists in periodsByGroup because validate built it from the same bills.
        long companyId = dataEntity.getDataEntity().getLong("tallyCompany_id");
        long bookTypeId = dataEntity.getDataEntity().getLong("accountBook_id");
        String uniqueId = String.valueOf(companyId) + "_" + String.valueOf(bookTypeId);
        long formPeriod = dataEntity.getDataEntity().getLong("period_id");
        Date bookDate = dataEntity.getDataEntity().getDate("bookdate");
        // With any of these four values missing there is nothing to compare against, so the bill
        // passes this check silently.
        if (companyId == 0 || bookTypeId == 0 || formPeriod == 0 || bookDate == null) {
            return;
        }
        // allbookInfo carries two maps keyed by "orgId_bookTypeId": "bookInfo" holds the period
        // type and "dateInfo" holds the start date of the book's current period.
        Map<String, Object> bookInfo = allbookInfo.get("bookInfo");
        Object periodType = bookInfo.get(uniqueId);
        // A period type of 0L is treated like a missing one. The log records the specific cause,
        // while the user sees the general out-of-range message.
        if (periodType == null || periodType.equals(0L)) {
            log.warn(ResManager.loadKDString("该核算组织和账簿类型没有相应的会计期间类型。",
                "ManualTallyBillSubmitValidator_21", "fi-fr-opplugin", new Object[] {}));
            errorMsg.append(ResManager.loadKDString("选定的记账日期不在记账期间范围内，请重新选择。",
                "ManualTallyBillSubmitValidator_20", "fi-fr-opplugin", new Object[] {}));
            return;
        }
        Map<String, Object> dateInfo = allbookInfo.get("dateInfo");
        Object beginDate = dateInfo.get(uniqueId);
        if (beginDate == null) {
            log.warn(
                ResManager.loadKDString("未找到会计账簿的当前期间的开始时间。", "ManualTallyBillSubmitValidator_22",
                    "fi-fr-opplugin", new Object[] {}));
            errorMsg.append(ResManager.loadKDString("选定的记账日期不在记账期间范围内，请重新选择。",
                "ManualTallyBillSubmitValidator_20", "fi-fr-opplugin", new Object[] {}));
            return;
        }
        Map<Date, DynamicObject[]> bookdateToPeriods = periodsByGroup.get(uniqueId);
        // The array comes from PeriodUtil.getPeriodByDate for this exact book date. It is null
        // when getPeriodByDateGroup stored an empty map for the group, and empty when no period
        // covers the date.
        DynamicObject[] periods = bookdateToPeriods.get(bookDate);
        if (periods == null || periods.length == 0) {
            log.warn(ResManager.loadKDString("选定的记账日期不在记账期间范围内，请重新选择。",
                "ManualTallyBillSubmitValidator_20", "fi-fr-opplugin", new Object[] {}));
            errorMsg.append(ResManager.loadKDString("选定的记账日期不在记账期间范围内，请重新选择。",
                "ManualTallyBillSubmitValidator_20", "fi-fr-opplugin", new Object[] {}));
            return;
        }
        boolean isContain = false;
        // The form's period must be one of the periods found for the book date. For example, if
        // the book date falls in a period with id 5 but the form says period 6, isContain stays
        // false and the message is added.
        for (DynamicObject period : periods) {
            long periodLong = period.getLong("id");
            if (formPeriod == periodLong) {
                isContain = true;
            }
        }
        if (!isContain) {
            log.warn(ResManager.loadKDString("选定的记账日期不在记账期间范围内，请重新选择。",
                "ManualTallyBillSubmitValidator_20", "fi-fr-opplugin", new Object[] {}));
            errorMsg.append(ResManager.loadKDString("选定的记账日期不在记账期间范围内，请重新选择。",
                "ManualTallyBillSubmitValidator_20", "fi-fr-opplugin", new Object[] {}));
        }

    }

    /**
     * 校验导入状态
     */
    private void verifyImportVerifyStatus(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        // Same guard as in every later check: once a message exists, the remaining checks do
        // nothing for this bill.
        if (errorMsg.length() > 0) {
            return;
        }
        Boolean importTag = (Boolean)dataEntity.getValue("importtag");
        String verifyTag = (String)dataEntity.getValue("verifytag");
        // Only imported bills whose verify tag is "N" are blocked. A null import tag or any other
        // tag value passes.
        if (Boolean.TRUE.equals(importTag) && "N".equals(verifyTag)) {
            errorMsg.append(ResManager.loadKDString("单据为导入数据，请先执行导入校验。",
                "ManualTallyBillSubmitValidator_11", "fi-fr-opplugin", new Object[] {}));
        }
    }

    /**
     * 校验金额必录
     */
    private void verifyAmountMustInput(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        if (errorMsg.length() > 0) {
            return;
        }
        DynamicObject dynObj = dataEntity.getDataEntity();
        DynamicObjectCollection entrys = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        // Stops at the first entry whose debit and credit are both zero and reports its 1-based
        // row number. For example, the third entry is reported as row 3.
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject dyo = entrys.get(i);
            BigDecimal lendAmount = (BigDecimal)dyo.get("standardamount");
            BigDecimal loanAmount = (BigDecimal)dyo.get("loanstanamount");
            if (lendAmount.compareTo(BigDecimal.ZERO) == 0 && loanAmount.compareTo(BigDecimal.ZERO) == 0) {
                errorMsg.append(String.format(ResManager.loadKDString("记账明细第%s行，请填写借贷金额。",
                    "ManualTallyBillSubmitValidator_7", "fi-fr-opplugin", new Object[] {}), i + 1));
                return;
            }
        }
    }

    /**
     * 校验借贷方金额相等
     */
    private void verifyLendEqualLoan(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        if (errorMsg.length() > 0) {
            return;
        }
        DynamicObject dynObj = dataEntity.getDataEntity();
        DynamicObjectCollection entrys = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        BigDecimal lendAmountTotal = BigDecimal.ZERO;
        BigDecimal loanAmountTotal = BigDecimal.ZERO;
        // Sums debit and credit over all entries. compareTo ignores scale, so 100.00 and 100 count
        // as equal.
        for (DynamicObject dyo : entrys) {
            BigDecimal lendAmountTmp = dyo.getBigDecimal("standardamount");
            BigDecimal loanAmountTmp = dyo.getBigDecimal("loanstanamount");
            lendAmountTotal = lendAmountTotal.add(lendAmountTmp);
            loanAmountTotal = loanAmountTotal.add(loanAmountTmp);
        }
        if (lendAmountTotal.compareTo(loanAmountTotal) != 0) {
            errorMsg.append(ResManager.loadKDString("借方金额合计不等于贷方金额合计，请核查。",
                "ManualTallyBillSubmitValidator_12", "fi-fr-opplugin", new Object[] {}));
            return;
        }
    }

    /**
     * 校验单价大于等于 0
     */
    private void verifyPrice(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        if (errorMsg.length() > 0) {
            return;
        }
        DynamicObject dynObj = dataEntity.getDataEntity();
        DynamicObjectCollection entrys = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        for (DynamicObject dyo : entrys) {
            Object priceTmp = dyo.get("price");
            Object basePriceTmp = dyo.get("baseprice");
            // Rows where either price is not a BigDecimal, for example null, are skipped rather
            // than rejected.
            if (!(priceTmp instanceof BigDecimal) || !(basePriceTmp instanceof BigDecimal)) {
                continue;
            }
            BigDecimal price = (BigDecimal)priceTmp;
            BigDecimal basePrice = (BigDecimal)basePriceTmp;
            // Zero is accepted and only negative values fail, whichever of the two prices is
            // negative.
            if (price.compareTo(BigDecimal.ZERO) < 0 || basePrice.compareTo(BigDecimal.ZERO) < 0) {
                errorMsg.append(
                    ResManager.loadKDString("单价应该大于0。", "ManualTallyBillSubmitValidator_8", "fi-fr-opplugin", new Object[] {}));
                return;
            }
        }
    }

    /**
     * 校验数量发生额是否一致
     */
    private void verifyProduct(StringBuilder errorMsg, ExtendedDataEntity dataEntity,
        Map<Long, Boolean> accountSupportCurrencys) {
        if (errorMsg.length() > 0) {
            return;
        }
        DynamicObject dynObj = dataEntity.getDataEntity();
        boolean ignoreqpaconsistent = false;
        DynamicObject tallycompany = dynObj.getDynamicObject("tallycompany");
        // Per-company parameter. When it is Boolean true, the whole quantity-amount check is
        // skipped. Any other value, including null, leaves the check on.
        Object ignoreObject = BaseDataHelper.getFrParam("ignoreqpaconsistent", tallycompany.getLong("id"));
        if(ignoreObject instanceof Boolean){
            ignoreqpaconsistent = (boolean) ignoreObject;
        }
        if (ignoreqpaconsistent) {
            return;
        }
        DynamicObjectCollection entrys = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject dyo = entrys.get(i);
            // Only entries whose account is flagged as quantity-tracked are compared.
            boolean isQty = dyo.getBoolean("account.isqty");
            if (!isQty) {
                continue;
            }
            Long accountId = dyo.getLong("account.id");
            boolean isSupport = false;
            if (accountSupportCurrencys.get(accountId) != null) {
                isSupport = accountSupportCurrencys.get(accountId);
            }
            BigDecimal price;
            int amtPrecision;
            int pricePrecision;
            // Accounts that support another currency are checked in the entry's own currency, with
            // price and cuscurrency precisions. Others use baseprice and the bill header
            // currency's precisions.
            if (isSupport) {
                price = dyo.getBigDecimal("price");
                amtPrecision = dyo.getDynamicObject("cuscurrency").getInt("amtprecision");
                pricePrecision = dyo.getDynamicObject("cuscurrency").getInt("priceprecision");
            } else {
                price = dyo.getBigDecimal("baseprice");
                amtPrecision = dynObj.getDynamicObject("currency").getInt("amtprecision");
                pricePrecision = dynObj.getDynamicObject("currency").getInt("priceprecision");
            }
            BigDecimal quantities = dyo.getBigDecimal("quantities");
            // Rows with neither price nor quantity, or with no original amount, carry nothing to
            // compare and are skipped.
            if (BigDecimal.ZERO.compareTo(price) == 0 && BigDecimal.ZERO.compareTo(quantities) == 0) {
                continue;
            }
            BigDecimal oriAmount = dyo.getBigDecimal("oriamount");
            if (BigDecimal.ZERO.compareTo(oriAmount) == 0) {
                continue;
            }
            // When quantity is zero, price must be non-zero here, because both being zero was
            // skipped above, so dividing by price is defined. The product becomes 0 at amount
            // scale, and the row passes only if the amount divided by price, rounded to 6 places,
            // also equals zero.
            if (BigDecimal.ZERO.compareTo(quantities) == 0) {
                if (price.multiply(quantities).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP).compareTo(oriAmount) != 0
                    && oriAmount.divide(price, 6, BigDecimal.ROUND_HALF_UP).compareTo(quantities) != 0) {
                    errorMsg.append(String.format(ResManager.loadKDString("第%s行单价*数量与实际发生额不符。",
                        "ManualTallyBillSubmitValidator_13", "fi-fr-opplugin", new Object[] {}), i + 1));
                    return;
                }
            } else {
                // The row fails only when both tests miss. For example, price 10, quantity 3 and
                // amount 30 give 30.00, which equals 30 and passes. With amount 31, 30.00 is not
                // 31, and 31/3 at a price precision of 4 is 10.3333, which is not 10, so row i+1
                // is reported.
                if (price.multiply(quantities).setScale(amtPrecision, BigDecimal.ROUND_HALF_UP).compareTo(oriAmount) != 0
                    && oriAmount.divide(quantities, pricePrecision, BigDecimal.ROUND_HALF_UP).compareTo(price) != 0) {
                    errorMsg.append(String.format(ResManager.loadKDString("第%s行单价*数量与实际发生额不符。",
                        "ManualTallyBillSubmitValidator_13", "fi-fr-opplugin", new Object[] {}), i + 1));
                    return;
                }
            }
        }
    }

    /**
     * 校验业务日期是否不晚于记账日期
     */
    private void verifyBizDate(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        if (errorMsg.length() > 0) {
            return;
        }
        Date bizDate = (Date)dataEntity.getValue("bizdate");
        Date bookdate = (Date)dataEntity.getValue("bookdate");
        // If either date is missing the order cannot be judged, so the bill passes.
        if (null == bizDate || null == bookdate) {
            return;
        }
        // Equal dates are allowed; only a business date strictly after the book date fails.
        if (bizDate.compareTo(bookdate) > 0) {
            errorMsg
                .append(ResManager.loadKDString("业务日期不能晚于记账日期。", "ManualTallyBillSubmitValidator_0", "fi-fr-opplugin", new Object[] {}));
        }
    }

    /***
     * 校验有辅助核算的行必须输入到期日
     */
    private void verifyExpireDate(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        if (errorMsg.length() > 0) {
            return;
        }
        DynamicObject dynObj = dataEntity.getDataEntity();
        DynamicObjectCollection tallyEntries = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        for (DynamicObject tallyEntry : tallyEntries) {
            // Only entries whose account has the accheck flag need a due date. The first entry
            // that breaks a rule ends the check.
            boolean accheck = tallyEntry.getBoolean("account.accheck");
            if (!accheck) {
                continue;
            }
            Date expireDate = tallyEntry.getDate("expiredate");
            if (expireDate == null) {
                errorMsg.append(ResManager.loadKDString("科目往来核算维度打开时，到期日不能为空。",
                    "ManualTallyBillSubmitValidator_1", "fi-fr-opplugin", new Object[] {}));
                return;
            }
            Date bizdate = (Date)dataEntity.getValue("bizdate");
            // The due date may equal the business date but not fall before it. With no business
            // date the order cannot be judged, so the row passes, as in verifyBizDate.
            if (bizdate != null && expireDate.compareTo(bizdate) < 0) {
                errorMsg.append(ResManager.loadKDString("记账明细的到期日不能早于业务日期。",
                    "ManualTallyBillSubmitValidator_2", "fi-fr-opplugin", new Object[] {}));
                return;
            }
        }

    }

    /**
     * 校验核算维度必录
     */
    private void verifyAsstactTypeInput(StringBuilder errorMsg, ExtendedDataEntity dataEntity,
        Map<Long, Integer> accountCheckitementrys) {
        if (errorMsg.length() > 0) {
            return;
        }
        DynamicObject dynObj = dataEntity.getDataEntity();
        DynamicObjectCollection tallyEntries = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        for (int i = 0; i < tallyEntries.size(); i++) {
            DynamicObject tallyEntry = tallyEntries.get(i);
            DynamicObject account = tallyEntry.getDynamicObject("account");
            if (account == null) {
                continue;
            }
            // The map value is the number of required dimensions configured on the account. It is
            // compared against what the row actually filled in.
            Long accountId = (Long)account.getPkValue();
            int isRequireCount = 0;
            if (accountCheckitementrys.get(accountId) != null) {
                isRequireCount = accountCheckitementrys.get(accountId);
            }
            if (isRequireCount > 0) {
                DynamicObjectCollection subEntries = tallyEntry.getDynamicObjectCollection(ENTRY_ASSTACT);
                // An account that requires dimensions but whose row has no dimension rows fails
                // right away with the row number.
                if (subEntries == null || subEntries.isEmpty()) {
                    errorMsg.append(String.format(
                        ResManager.loadKDString("记账明细第%s行，核算维度存在未填写必录项，请检查。", "ManualTallyBillSubmitValidator_3",
                            "fi-fr-opplugin", new Object[] {}),
                        i + 1));
                    return;
                }

                // 已填写的必录核算维度数
                int count = 0;

                // 辅助核算是否输入了数据
                for (DynamicObject subEntryRow : subEntries) {
                    // Every sub-row is first checked for its dimension type. A missing type throws
                    // and stops the whole validation instead of adding a message.
                    boolean isRequire = subEntryRow.getBoolean("isrequire");
                    DynamicObject asstype = subEntryRow.getDynamicObject("fieldname");
                    if (asstype == null) {
                        throw new KDBizException(ResManager.loadKDString("核算维度数据存储错误，请联系管理员查看日志。",
                            "ManualTallyBillSubmitValidator_9", "fi-fr-opplugin", new Object[] {}));
                    }
                    if (!isRequire) {
                        continue;
                    }
                    String valueType = asstype.getString("valuetype");
                    // 文本类行项目
                    if ("3".equals(valueType)) {
                        String txtValue = subEntryRow.getString("txtval");
                        if (StringUtils.isNotBlank(txtValue)) {
                            count += 1;
                        }
                    } else {
                        Long valueId = subEntryRow.getLong("value_id");
                        if (valueId != null && valueId != 0) {
                            count += 1;
                        }
                    }
                }

                // The count must match exactly. For example, if an account requires 2 dimensions
                // and only 1 of the required rows is filled, then 1 is not 2 and the row is
                // reported.
                if (count != isRequireCount) {
                    errorMsg.append(String.format(
                        ResManager.loadKDString("记账明细第%s行，核算维度存在未填写必录项，请检查。", "ManualTallyBillSubmitValidator_3",
                            "fi-fr-opplugin", new Object[] {}),
                        i + 1));
                    return;
                }
            }
        }
    }

    /**
     * 校验主表核算维度必录
     */
    private void verifyMainAsstactTypeInput(StringBuilder errorMsg, ExtendedDataEntity dataEntity,
       Map<Long, Integer> maincfItemCheckitementrys) {
        if (errorMsg.length() > 0) {
            return;
        }
        DynamicObject dynObj = dataEntity.getDataEntity();
        DynamicObjectCollection tallyEntries = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        for (int i = 0; i < tallyEntries.size(); i++) {
            DynamicObject tallyEntry = tallyEntries.get(i);
            // Same counting rule as verifyAsstactTypeInput, but driven by the entry's main cash
            // flow item and its own sub-entry fields.
            DynamicObject maincfItem = tallyEntry.getDynamicObject("maincfitem");
            if (maincfItem == null) {
                continue;
            }
            Long maincfItemId = (Long)maincfItem.getPkValue();
            int isRequireCount = 0;
            if (maincfItemCheckitementrys.get(maincfItemId) != null) {
                isRequireCount = maincfItemCheckitementrys.get(maincfItemId);
            }
            if (isRequireCount > 0) {
                DynamicObjectCollection subEntries = tallyEntry.getDynamicObjectCollection(ENTRY_MAINASSTACT);
                if (subEntries == null || subEntries.isEmpty()) {
                    errorMsg.append(String.format(
                        ResManager.loadKDString("记账明细第%s行，主表核算维度存在未填写必录项，请检查。", "ManualTallyBillSubmitValidator_4",
                            "fi-fr-opplugin", new Object[] {}),
                        i + 1));
                    return;
                }

                // 已填写的必录核算维度数
                int count = 0;

                // 辅助核算是否输入了数据
                for (DynamicObject subEntryRow : subEntries) {
                    boolean isRequire = subEntryRow.getBoolean("mainisrequire");
                    DynamicObject asstype = subEntryRow.getDynamicObject("mainfieldname");
                    // A missing dimension type on a main sub-row throws and aborts validation, as
                    // in the account-dimension check.
                    if (asstype == null) {
                        throw new KDBizException(ResManager.loadKDString("主表核算维度数据存储错误，请联系管理员查看日志。",
                            "ManualTallyBillSubmitValidator_10", "fi-fr-opplugin", new Object[] {}));
                    }
                    if (!isRequire) {
                        continue;
                    }
                    String valueType = asstype.getString("valuetype");
                    // 文本类行项目
                    if ("3".equals(valueType)) {
                        String txtValue = subEntryRow.getString("maintxtval");
                        if (StringUtils.isNotBlank(txtValue)) {
                            count += 1;
                        }
                    } else {
                        Long valueId = subEntryRow.getLong("mainvalue_id");
                        if (valueId != null && valueId != 0) {
                            count += 1;
                        }
                    }
                }

                // The count of filled required main dimensions must equal the item's configured
                // count. Otherwise the 1-based row is reported.
                if (count != isRequireCount) {
                    errorMsg.append(String.format(
                        ResManager.loadKDString("记账明细第%s行，主表核算维度存在未填写必录项，请检查。", "ManualTallyBillSubmitValidator_4",
                            "fi-fr-opplugin", new Object[] {}),
                        i + 1));
                    return;
                }
            }
        }
    }

    /**
     * 校验现金流量项目与现金流量科目金额一致
     */
    private void verifyMaincfAmount(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        if (errorMsg.length() > 0) {
            return;
        }
        boolean hasMaincfItem = false;
        DynamicObject dynObj = dataEntity.getDataEntity();
        DynamicObjectCollection tallyEntries = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        // The scan only decides whether any entry names a cash flow item. Bills with none skip the
        // amount balance check entirely.
        for (DynamicObject row : tallyEntries) {
            DynamicObject maincfItem = row.getDynamicObject("maincfitem");
            if (maincfItem == null) {
                continue;
            }
            // 有现金流量项目才校验金额
            hasMaincfItem = true;
        }
        if (hasMaincfItem) {
            verifyMaincfAmountAction(errorMsg, dataEntity);
        }

    }

    /**
     * Balances cash movement against the cash flow item amounts. Cash, bank and cash-equivalent
     * rows add debit minus credit. Other rows with an item add their maincfamount, negated when
     * the item direction is "o". Rows without an account are ignored.
     */
    private void verifyMaincfAmountAction(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        DynamicObject dynObj = dataEntity.getDataEntity();
        DynamicObjectCollection tallyEntries = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        BigDecimal cfTallySum = BigDecimal.ZERO;
        BigDecimal cfLoanSum = BigDecimal.ZERO;
        BigDecimal maincfAmountSum = BigDecimal.ZERO;
        for (DynamicObject row : tallyEntries) {
            DynamicObject account = row.getDynamicObject("account");
            if (account != null) {
                boolean isCash = account.getBoolean("iscash");
                boolean isBank = account.getBoolean("isbank");
                boolean isCashEquivalent = account.getBoolean("iscashequivalent");
                if (!isCash && !isBank && !isCashEquivalent) {
                    DynamicObject maincfItem = row.getDynamicObject("maincfitem");
                    if (maincfItem != null) {
                        String direction = maincfItem.getString("direction");
                        BigDecimal maincfAmount = row.getBigDecimal("maincfamount");
                        if ("o".equals(direction)) {
                            // Outflow items count negatively, so that a credit to a cash account
                            // can be offset by them.
                            maincfAmount = maincfAmount.negate();
                            maincfAmountSum = maincfAmountSum.add(maincfAmount);
                        } else {
                            maincfAmountSum = maincfAmountSum.add(maincfAmount);
                        }
                    }
                } else {
                    cfTallySum = cfTallySum.add(row.getBigDecimal("standardamount"));
                    cfLoanSum = cfLoanSum.add(row.getBigDecimal("loanstanamount"));
                }
                continue;
            }
        }
        BigDecimal cfSum = cfTallySum.subtract(cfLoanSum);
        // The two totals must match exactly. For example, a cash row with debit 100 and a non-cash
        // row with an inflow item amount of 60 leave 40 unassigned, and "40" is shown using abs().
        if (cfSum.subtract(maincfAmountSum).compareTo(BigDecimal.ZERO) != 0) {
            errorMsg.append(String.format(
                ResManager.loadKDString("现金流量科目的金额未全部指定现金流量项目，未指定金额为“%s”。", "ManualTallyBillSubmitValidator_5",
                    "fi-fr-opplugin", new Object[] {}),
                cfSum.subtract(maincfAmountSum).abs()));
            return;
        }
    }

    /**
     * 校验是否有必录的现金流量项目
     */
    private void verifyMaincfItem(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        if (errorMsg.length() > 0) {
            return;
        }
        // Loads the per-company application parameter "checkmaincf", identified by the given app
        // id and the bill's company id.
        AppParam param = new AppParam("83bfebc8000017ac", ((DynamicObject)dataEntity.getValue("tallycompany")).getLong("id"));
        // 获取现金流量是否必录参数
        Object checkMaincf = null;
        String paramStr = null;
        // 校验若参数值不存在则不校验
        checkMaincf =
            SystemParamServiceHelper.loadAppParameterFromCache(param, "checkmaincf");
        // The parameter may be stored as a String or as a Boolean. A Boolean fails the String cast
        // and lands in the catch, which runs the check when the value is true.
        try {
            paramStr = (String)checkMaincf;
        } catch (Exception e) {
            if ((Boolean)checkMaincf) {
                verifyMaincfItemAction(errorMsg, dataEntity);
            }
        }
        // 参数为空不校验 //参数为不校验不校验 参数为校验其他 不校验其他科目）||（参数为检验其他不检验其他（校验）） 校验主表项目
        if (StringUtils.isNotBlank(paramStr) && ("1".equals(checkMaincf) || "2".equals(checkMaincf))) {
            verifyMaincfItemAction(errorMsg, dataEntity);
        }
    }

    private void verifyMaincfItemAction(StringBuilder errorMsg, ExtendedDataEntity dataEntity) {
        DynamicObject dynObj = dataEntity.getDataEntity();
        DynamicObjectCollection tallyEntries = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        boolean exist = false;
        // The first loop only asks whether any entry uses a cash, bank or cash-equivalent account.
        // Without one, no cash flow item is needed.
        for (DynamicObject row : tallyEntries) {
            DynamicObject account = row.getDynamicObject("account");
            if (account == null) {
                continue;
            }
            boolean isCash = account.getBoolean("iscash");
            boolean isBank = account.getBoolean("isbank");
            boolean isCashEquivalent = account.getBoolean("iscashequivalent");
            if (isCash || isBank || isCashEquivalent) {
                exist = true;
                break;
            }
        }
        if (exist) {
            int maincfItemCount = 0;
            int notNullMaincfItemCount = 0;

            for (int i = 0; i < tallyEntries.size(); i++) {
                DynamicObject row = tallyEntries.get(i);
                DynamicObject account = row.getDynamicObject("account");
                if (account == null) {
                    continue;
                }
                boolean isCash = account.getBoolean("iscash");
                boolean isBank = account.getBoolean("isbank");
                boolean isCashEquivalent = account.getBoolean("iscashequivalent");
                // Counts non-cash rows and how many of them carry a cash flow item.
                if (!isCash && !isBank && !isCashEquivalent) {
                    maincfItemCount += 1;
                    DynamicObject maincfItem = row.getDynamicObject("maincfitem");
                    if (maincfItem != null) {
                        notNullMaincfItemCount += 1;
                    }
                }
            }
            // Fails only when there are non-cash rows and none of them names an item. A single row
            // with an item is enough for the whole bill.
            if (maincfItemCount > 0 && notNullMaincfItemCount == 0) {
                errorMsg.append(
                    ResManager.loadKDString("主表项目未指定。", "ManualTallyBillSubmitValidator_16", "fi-fr-opplugin", new Object[] {}));
                return;
            }
        }
    }

    /**
     * 校验科目方向
     */
    private void verifyAccountDirection(StringBuilder errorMsg, ExtendedDataEntity dataEntity,
        Map<Long, Integer> accountDirections) {
        if (errorMsg.length() > 0) {
            return;
        }
        DynamicObject dynObj = dataEntity.getDataEntity();
        DynamicObjectCollection entrys = dynObj.getDynamicObjectCollection(ENTRY_TALLY);
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject dyo = entrys.get(i);
            DynamicObject account = dyo.getDynamicObject("account");
            if (account == null) {
                continue;
            }
            Long accountId = (Long)account.getPkValue();
            String accountNum = account.getString("number");

            int direction = ACCOUNT_DIRECTION_NOCONTROL;
            // Accounts missing from the map keep ACCOUNT_DIRECTION_NOCONTROL, so neither branch
            // below fires for them.
            if (accountDirections.get(accountId) != null) {
                direction = accountDirections.get(accountId);
            }

            // 借方方向控制
            if (ACCOUNT_DIRECTION_DEBIT == direction) {
                // A debit-only account may not carry any credit amount. The message gives the row,
                // the account number and the controlled side.
                BigDecimal loanAmount = (BigDecimal)dyo.get("loanstanamount");
                if (loanAmount.compareTo(BigDecimal.ZERO) != 0) {
                    String message = String.format(
                        ResManager.loadKDString("记账明细第%1$s行，科目“%2$s”：方向控制为“%3$s”。",
                            "ManualTallyBillSubmitValidator_19", "fi-fr-opplugin", new Object[] {}),
                        i + 1, accountNum, ResManager.loadKDString("借方", "ManualTallyBillSubmitValidator_17",
                            "fi-fr-opplugin", new Object[] {}));
                    errorMsg.append(message);
                    return;
                }
            }
            // 贷方方向控制
            if (ACCOUNT_DIRECTION_CREDIT == direction) {
                // A credit-only account may not carry any debit amount.
                BigDecimal lendAmount = (BigDecimal)dyo.get("standardamount");
                if (lendAmount.compareTo(BigDecimal.ZERO) != 0) {
                    String message = String.format(
                        ResManager.loadKDString("记账明细第%1$s行，科目“%2$s”：方向控制为“%3$s”。",
                            "ManualTallyBillSubmitValidator_19", "fi-fr-opplugin", new Object[] {}),
                        i + 1, accountNum, ResManager.loadKDString("贷方", "ManualTallyBillSubmitValidator_18",
                            "fi-fr-opplugin", new Object[] {}));
                    errorMsg.append(message);
                    return;
                }
            }

        }
    }

    /**
     * Remaps each bill's entry accounts, in place, to the account with the same number in the
     * account table that applies to the bill's current period. The first loop resolves one account
     * table per bill. One batched query then loads candidate accounts for all tables and
     * companies. The second loop swaps accounts, rebuilds dimension rows, and copies back old
     * dimension values.
     */
    public void versionChange(ExtendedDataEntity[] dataEntities) {
        Set<Long> companyIds = new HashSet<>(256);
        Map<Long, Long> accountTableIdMap = new HashMap<>(256);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 记账单id
            long id = bill.getLong("id");
            // 期间
            DynamicObject period = (DynamicObject)bill.get("period");
            // 账簿类型
            DynamicObject accountBook = (DynamicObject)bill.get("accountbook");
            // 组织
            DynamicObject tallyCompany = (DynamicObject)bill.get("tallycompany");
            // If any bill lacks period, book type or company, the method returns at once, and no
            // bill in the batch is remapped.
            if (null == period || null == accountBook || null == tallyCompany) {
                return;
            }
            Long periodId = period.getLong("id");
            long bookTypeId = accountBook.getLong("id");
            long companyId = tallyCompany.getLong("id");
            Long accountTableId = AccountRefUtils.getCurPeriodAccountTableId(companyId, bookTypeId, periodId);
            // A zero account table id means none is configured for the company, book type and
            // period, and this aborts the whole validation with an exception.
            if (accountTableId == 0L) {
                throw new KDBizException(ResManager.loadKDString("请先在会计账簿配置科目表。", "ManaulTallyListPlugin_12",
                    "fi-fr-formplugin", new Object[] {}));
            }
            companyIds.add(companyId);
            // Keyed by bill id, so the second loop can find each bill's own account table.
            accountTableIdMap.put(id, accountTableId);
        }
        Set<Long> accountTableIds = new HashSet<>(accountTableIdMap.values());
        // The query needs at least one company id. queryAccountIdsByOrgs throws on an empty org
        // set, so this path requires the first loop to have added one.
        try (DataSet accIdDataSet = batchGetAcctID(accountTableIds, companyIds)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                CloneUtils cloneUtils = new CloneUtils(false, true);
                // Old dimension rows are read from this clone rather than from the bill. The bill's
                // own rows are cleared and rebuilt below, and the saved rows are needed afterwards to
                // restore values by position.
                DynamicObject oldBill = (DynamicObject)cloneUtils.clone(bill);
                // 以期间结束日期作为时间点寻找科目
                DynamicObject period = (DynamicObject)bill.get("period");
                // The account's validity range must cover this date, since getBatchGetAcctIDMap keeps
                // only rows with start date <= period end date <= end date.
                Date periodEndDate = period.getDate("enddate");
                DynamicObjectCollection oldTallyEntry = oldBill.getDynamicObjectCollection(ENTRY_TALLY);
                DynamicObjectCollection tallyEntry = bill.getDynamicObjectCollection(ENTRY_TALLY);
                // 暂存原单据的核算维度行，科目更新后按核算维度回显
                Map<Integer, DynamicObjectCollection> asstactentryMap = new HashMap<>(16);
                if (null != oldTallyEntry && oldTallyEntry.size() > 0) {
                    for (int i = 0; i < oldTallyEntry.size(); i++) {
                        DynamicObject object = oldTallyEntry.get(i);
                        DynamicObjectCollection asstactentry = object.getDynamicObjectCollection(ENTRY_ASSTACT);
                        if (null != asstactentry && asstactentry.size() > 0) {
                            // Indexed by entry position. The second pass relies on entries keeping the
                            // same order and count, which holds because only the accounts and sub-rows
                            // are changed.
                            asstactentryMap.put(i, asstactentry);
                        }
                    }
                }
                if (tallyEntry == null) {
                    continue;
                }
                // 查找最新的科目
                Set<String> accountNums = tallyEntry.stream().map(tallyRow -> tallyRow.getDynamicObject("account"))
                    .filter(Objects::nonNull)
                    .map(accountObj -> accountObj.getString("number")).collect(Collectors.toSet());
                // DataSet 只能遍历一次，每张单据使用副本
                Map<String, Long> acctID = getBatchGetAcctIDMap(accIdDataSet.copy(), accountNums, periodEndDate);
                // 当前单据遍历记账明细
                long id = bill.getLong("id");
                Long accountTableId = accountTableIdMap.get(id);
                for (int i = 0; i < tallyEntry.size(); i++) {
                    // 其中一条记账明细
                    DynamicObject entryRow = tallyEntry.get(i);
                    // 获取科目编码
                    DynamicObject hisAccount = entryRow.getDynamicObject("account");
                    if (hisAccount == null) {
                        continue;
                    }
                    // 历史数据
                    String hisAccountNum = hisAccount.getString("number");
                    // 匹配新科目
                    String hisAccountNumNew = accountTableId + "_" + hisAccountNum;
                    Long newAccountId = acctID.getOrDefault(hisAccountNumNew, 0L);
                    // A number with no enabled, audited, leaf account in the table on the period end
                    // date aborts validation with the number in the message.
                    if (!acctID.containsKey(hisAccountNumNew)) {
                        String msg = String.format(ResManager.loadKDString("该组织下找不到编码为：%s的科目数据，或该科目不是明细科目。",
                            "ManaulTallyListPlugin_13", "fi-fr-formplugin", new Object[] {}), hisAccountNum);
                        throw new KDBizException(msg);
                    }
                    DynamicObject newAccount = BusinessDataServiceHelper.loadSingleFromCache(newAccountId,
                        "bd_accountview");
                    // 回显
                    entryRow.set("account", newAccount);
                    // 同步科目自带的计量单位
                    Long unitId = AccountBookUtil.getUnitIdBasedAccountSubject(newAccount);
                    // The entry's unit is replaced only when the new account supplies a non-zero unit.
                    // Otherwise the existing unit stays.
                    if (unitId != null && !unitId.equals(0L)) {
                        entryRow.set("unit", unitId);
                    }
                    // 记账明细科目改变 明细辅助核算行根据新科目核算维度重建
                    DynamicObjectCollection rowAssgrps = getAssgrpTypeIdsFromAccount(newAccountId);
                    DynamicObjectCollection toBuildSubEntrys = entryRow.getDynamicObjectCollection(ENTRY_ASSTACT);
                    // Dimension rows are rebuilt from the new account's check items, in the account's
                    // order, with empty values. The old values are copied back in the loop below.
                    toBuildSubEntrys.clear();
                    for (DynamicObject rowAssgrp : rowAssgrps) {
                        DynamicObject assgrp = rowAssgrp.getDynamicObject("asstactitem");
                        DynamicObject newRow = toBuildSubEntrys.addNew();
                        newRow.set("fieldname", assgrp);
                        newRow.set("isrequire", rowAssgrp.getBoolean("isrequire"));
                    }
                }
                if (null == tallyEntry) {
                    return;
                }
                // 核算维度的number 值需要重新回显 但他的值还保留了原单据的值
                if (null == asstactentryMap) {
                    return;
                }
                for (int i = 0; i < tallyEntry.size(); i++) {
                    // 当前单据遍历记账明细
                    DynamicObject entry = tallyEntry.get(i);
                    DynamicObjectCollection newAssgrps = entry.getDynamicObjectCollection(ENTRY_ASSTACT);
                    // 历史数据如果和当前核算维度匹配 就回显
                    DynamicObjectCollection oldAssgrps = asstactentryMap.get(i);
                    if (null == newAssgrps || null == oldAssgrps) {
                        continue;
                    }
                    // 遍历新的核算维度 回显值
                    for (int j = 0; j < newAssgrps.size(); j++) {
                        DynamicObject newAssgrp = newAssgrps.get(j);
                        if (null == newAssgrp) {
                            break;
                        }
                        Long fieldnameId = newAssgrp.getLong("fieldname_id");
                        // 遍历老的核算维度
                        for (DynamicObject assgrp : oldAssgrps) {
                            if (!assgrp.get("fieldname_id").equals(fieldnameId)) {
                                continue;
                            }
                            Object number = assgrp.get("number");
                            newAssgrp.set("number", number);
                            Object value = assgrp.get("value_id");
                            newAssgrp.set("value_id", value);
                            Object txtval = assgrp.get("txtval");
                            newAssgrp.set("txtval", txtval);
                            break;
                        }

                    }

                }
            }
        }

    }

    /**
     * Looks up leaf, enabled accounts by number for a single table and organisation, valid on the
     * given date. It returns number to id, and a later duplicate number overwrites an earlier one.
     */
    private Map<String, Long> getAcctID(Long accountTableId, Collection<String> acct_nums, Long orgId,
        Date periodEndDate) {
        // 单据账簿的科目列表
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", orgId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter numberFilter = new QFilter("number", "in", acct_nums);
        QFilter dateFilter = new QFilter("startdate", "<=", periodEndDate);
        dateFilter.and(new QFilter("enddate", ">=", periodEndDate));
        QFilter[] filters = new QFilter[] {new QFilter("accounttable", "=", accountTableId), filter, enableFilter, numberFilter,
            new QFilter("isleaf", "=", "1"), dateFilter};
        Map<String, Long> acct = new HashMap<>(16);
        Map<Object, DynamicObject> accountViews =
            BusinessDataServiceHelper.loadFromCache("bd_accountview", "id, number", filters);
        for (Map.Entry<Object, DynamicObject> accountEntry : accountViews.entrySet()) {
            DynamicObject accountView = accountEntry.getValue();
            acct.put(accountView.getString("number"), accountView.getLong("id"));
        }
        return acct;
    }

    /**
     * 批量查询科目表对应的科目
     *
     * @param accountTableIds 科目表id集合
     * @param orgIds 核算组织集合
     * @return 科目数据集
     */
    private DataSet batchGetAcctID(Collection<Long> accountTableIds, Set<Long> orgIds) {
        // 是否启用
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // 数据状态
        QFilter statusFilter = new QFilter("status", "=", "C");
        // 是否明细科目
        QFilter isLeafFilter = new QFilter("isleaf", "=", "1");
        // 科目表
        QFilter actTableFilter = new QFilter("accounttable", "in", accountTableIds);
        // These filters are shared by every sub-query in queryAccountIdsByOrgs. Each
        // control-strategy query adds its own conditions to copies of this list.
        List<QFilter> accountFilters = new ArrayList<>();
        accountFilters.add(actTableFilter);
        accountFilters.add(isLeafFilter);
        accountFilters.add(statusFilter);
        accountFilters.add(enableFilter);
        return queryAccountIdsByOrgs(accountFilters, orgIds, "id, number,accounttable,startdate,enddate");
    }

    /**
     * 批量查询科目
     *
     * @param dataSet 科目数据集
     * @param accountNums 科目编码集合
     * @param periodEndDate 期间结束日期
     * @return key为科目表id_科目编码，value为科目id
     */
    private Map<String, Long> getBatchGetAcctIDMap(final DataSet dataSet, final Set<String> accountNums,
        final Date periodEndDate) {
        // The dataset is consumed by iteration, which is why versionChange passes a copy for each
        // bill.
        Map<String, Long> acct = new HashMap<>(16);
        if (!dataSet.isEmpty()) {
            for (Row row : dataSet) {
                Date startdate = row.getDate("startdate");
                Date enddate = row.getDate("enddate");
                // Keeps a row only if its number is wanted and the date lies within [startdate,
                // enddate], both ends inclusive. A period end date equal to either boundary still
                // matches.
                if (!accountNums.contains(row.getString("number")) || periodEndDate.compareTo(startdate) < 0
                    || periodEndDate.compareTo(enddate) > 0) {
                    continue;
                }
                // Rows from every bill's account table land here, so the key includes the table id
                // to keep same-numbered accounts apart.
                acct.put(row.getLong("accounttable") + "_" + row.getString("number"), row.getLong("id"));
            }
        }
        return acct;
    }

    private DynamicObjectCollection getAssgrpTypeIdsFromAccount(long accountId) {
        // Id 0 yields an empty collection without any query, so the rebuild loop adds no rows.
        if (accountId == 0L) {
            return new DynamicObjectCollection();
        }
        // Cached per thread under the class name joined with the account id. Entries using the
        // same account within one thread load its check items only once and share the same
        // collection.
        String threadCacheKey = this.getClass().getName() + accountId;
        return (DynamicObjectCollection)ThreadCache.get(threadCacheKey, () -> {
            DynamicObject accountFromDb =
                    BusinessDataServiceHelper.loadSingleFromCache("bd_accountview", "checkitementry.asstactitem, checkitementry.isrequire",
                        new QFilter("id", "=", accountId).toArray());
            return accountFromDb.getDynamicObjectCollection("checkitementry");
        });
    }

    /**
     * 查询每个维度下的期间
     * 
     * @param bookInfoTobookdate [key,set] key用组织和账簿生成 set为日期集合
     * @param allbookInfo bookInfo为期间类型，dateInfo为开始日期，均以组织和账簿为key
     * @return <组织账簿key<日期key <期间集合>>>
     */
    private Map<String, Map<Date, DynamicObject[]>> getPeriodByDateGroup(Map<String, Set<Date>> bookInfoTobookdate,
        Map<String, Map<String, Object>> allbookInfo) {
        Map<String, Map<Date, DynamicObject[]>> periodsByGroup = new HashMap<>(50);
        for (Map.Entry<String, Set<Date>> entry : bookInfoTobookdate.entrySet()) {
            Map<Date, DynamicObject[]> bookdateToPeriods = new HashMap<>(50);
            String uniqueId = entry.getKey();
            Set<Date> bookdates = entry.getValue();
            Map<String, Object> bookInfo = allbookInfo.get("bookInfo");
            Object periodType = bookInfo.get(uniqueId);
            Map<String, Object> dateInfo = allbookInfo.get("dateInfo");
            Object beginDate = dateInfo.get(uniqueId);
            // A group without a period type or start date still gets an empty map. This keeps
            // verifyPeriod's lookup by key from returning null; that method rejects such bills
            // before reaching the map.
            if (null == periodType || null == beginDate) {
                periodsByGroup.put(uniqueId, bookdateToPeriods);
                continue;
            }
            for (Date bookdate : bookdates) {
                // One period lookup per distinct book date in the group, based on the group's
                // current-period start date and period type.
                DynamicObject[] periods =
                    PeriodUtil.getPeriodByDate(bookdate, (Date)beginDate, "id,enddate", (Long)periodType);
                bookdateToPeriods.put(bookdate, periods);
            }
            periodsByGroup.put(uniqueId, bookdateToPeriods);
        }
        return periodsByGroup;

    }

    /***
     * 用于查询组织范围的科目，包含全局共享资料(ctrlstrategy='5')、数据专有资料(ctrlstrategy='7')以及分配给这些组织的资料
     *
     * @param accountFilters 需要查询的过滤条件
     * @param orgIds 核算组织集合
     * @param selectFields 需要查询的字段，多个字段用,连接
     * @return 全局资料和组织资料列表
     */
    private static DataSet queryAccountIdsByOrgs(List<QFilter> accountFilters, Set<Long> orgIds,
        String selectFields) {
        // Both arguments are required. An empty list or org set throws instead of returning an
        // empty dataset.
        if (CollectionUtils.isEmpty(accountFilters)) {
            throw new KDBizException("param accountFilter is empty");
        }
        if (CollectionUtils.isEmpty(orgIds)) {
            throw new KDBizException("param orgIds is empty");
        }

        // Starts as an empty dataset with the requested columns (the "1!=1" filter matches
        // nothing), so unions below always have a base.
        DataSet allDs;
        {
            // 先取一个空数据集
            allDs = QueryServiceHelper.queryDataSet(
                "AccountQueryServiceImpl.queryAccountIdsByOrgs", "bd_accountview", selectFields,
                QFilter.of("1!=1").toArray(), null);
        }
        // 查询全局共享资料
        // 是否有符合条件的共享资料
        boolean hasGlobalShareData = isHasGlobalShareData();
        // When shared accounts exist, their query result replaces the empty base rather than being
        // unioned with it, so the base is closed first.
        if (hasGlobalShareData) {
            allDs.close();
            List<QFilter> shareFilters = new ArrayList<>(accountFilters);
            shareFilters.add(new QFilter("ctrlstrategy", "=", '5'));
            allDs = QueryServiceHelper.queryDataSet("query_share_account", "bd_accountview", selectFields,
                shareFilters.toArray(new QFilter[shareFilters.size()]), null);
        }

        // 查询数据专有资料
        boolean hasPrivateData = isHasPrivateData();
        if (hasPrivateData) {
            // Org ids are split into chunks of at most 1999 ids per query. For example, 4500 orgs
            // give three queries of 1999, 1999 and 502 ids, one dataset each.
            List<DataSet> privateDsList =
                Lists.partition(new ArrayList<>(orgIds), 1999).stream().map(orgSubList -> {
                    List<QFilter> privateFilters = new ArrayList<>(accountFilters);
                    privateFilters.add(new QFilter("createorg", "in", orgSubList));
                    // 数据专有
                    privateFilters.add(new QFilter("ctrlstrategy", "=", '7'));
                    return QueryServiceHelper.queryDataSet("query_share_account",
                        "bd_accountview", selectFields,
                        privateFilters.toArray(new QFilter[privateFilters.size()]), null);
                }).collect(Collectors.toList());
            // If the base already has rows, all chunks are unioned onto it in one call. Otherwise
            // the chunks are folded one by one.
            if (Objects.nonNull(allDs) && !allDs.isEmpty()) {
                allDs = allDs.union(privateDsList.toArray(new DataSet[0]));
            } else {
                for (DataSet dataSet : privateDsList) {
                    allDs = Objects.isNull(allDs) ? dataSet : allDs.union(dataSet);
                }
            }
        }

        // 查询分配的资料
        List<QFilter> otherFilters = new ArrayList<>(accountFilters);
        // Remaining control strategies are resolved through the use-organisation table rather than
        // by creating organisation.
        otherFilters.add(new QFilter("ctrlstrategy", "in", new String[] {"1", "2", "3", "4", "6"}));
        List<DataSet> assignDsList = Lists.partition(new ArrayList<>(orgIds), 1999).stream()
            .map(orgSubList -> {
                List<QFilter> assignFilters = new ArrayList<>(otherFilters);
                // 通过join使用组织表按使用组织过滤
                StringBuilder joinSQL = new StringBuilder(
                    "inner join t_bd_account_u u on u.fdataid = bd_accountview.fid and u.fuseorgid in (");
                // Emits one placeholder per org id in the chunk. For example, three ids give
                // "(?,?,?) ", with the ids passed as parameters in the same order.
                for (int i = 0; i < orgSubList.size(); i++) {
                    joinSQL.append(i > 0 ? ",?" : "?");
                }
                joinSQL.append(") ");
                QFilter useOrgFilter = QFilter.joinSQL("bd_accountview", joinSQL.toString(),
                    orgSubList.toArray(new Object[0]));
                assignFilters.add(useOrgFilter);
                return QueryServiceHelper.queryDataSet("query_assign_account", "bd_accountview",
                    selectFields, assignFilters.toArray(new QFilter[assignFilters.size()]), null);
            }).collect(Collectors.toList());

        // Same merge rule as for private accounts: union all at once onto a non-empty base,
        // otherwise fold the chunks in.
        if (Objects.nonNull(allDs) && !allDs.isEmpty()) {
            allDs = allDs.union(assignDsList.toArray(new DataSet[0]));
        } else {
            for (DataSet dataSet : assignDsList) {
                allDs = Objects.isNull(allDs) ? dataSet : allDs.union(dataSet);
            }
        }
        // 兼容分配的地方是空资料
        if (allDs == null) {
            allDs = QueryServiceHelper.queryDataSet("query_assign_account", "bd_accountview", selectFields,
                QFilter.of("1!=1").toArray(), null);
        }

        return allDs;
    }

    /**
     * Static and synchronized, so concurrent validators share one check. The exists query runs
     * only when the local cache holds no entry for "hasGlobalShareData".
     */
    private static synchronized boolean isHasGlobalShareData() {
        EntityLocalCacheService<Boolean> entityLocalCacheService = new EntityLocalCacheService<>("bd_accountview");
        Boolean isHasGlobalShareData = entityLocalCacheService.get("hasGlobalShareData");
        if (isHasGlobalShareData == null) {
            isHasGlobalShareData = QueryServiceHelper.exists("bd_accountview",
                new QFilter[] {new QFilter("ctrlstrategy", "=", '5')});
            // The result, true or false, is stored, so a later call reads it from the cache
            // instead of querying again.
            entityLocalCacheService.set("hasGlobalShareData", isHasGlobalShareData, 1);
        }
        return isHasGlobalShareData;
    }

    /**
     * Same caching pattern as isHasGlobalShareData, for accounts with control strategy 7 under the
     * key "hasPrivateData".
     */
    private static synchronized boolean isHasPrivateData() {
        EntityLocalCacheService<Boolean> entityLocalCacheService = new EntityLocalCacheService<>("bd_accountview");
        Boolean isHasPrivateData = entityLocalCacheService.get("hasPrivateData");
        if (isHasPrivateData == null) {
            isHasPrivateData = QueryServiceHelper.exists("bd_accountview",
                new QFilter[] {new QFilter("ctrlstrategy", "=", '7')});
            entityLocalCacheService.set("hasPrivateData", isHasPrivateData, 1);

        }
        return isHasPrivateData;
    }

}
