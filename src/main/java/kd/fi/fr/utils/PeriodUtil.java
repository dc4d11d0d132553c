/*
 * Finds accounting periods (bd_period: periodtype, begindate, enddate).
 */
package kd.fi.fr.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description 会计期间公共方法
 */
public class PeriodUtil {

    /**
     * 期间类型下包含记账日期的期间，且不早于账簿当前期间（开始日期不早于beginDate）
     */
    public static DynamicObject[] getPeriodByDate(Date bookDate, Date beginDate, String selectFields, Long periodType) {
        // All four filters must hold: same period type, begindate ≤ bookDate ≤ enddate, and
        // begindate ≥ beginDate. With beginDate 2026-12-01, a bookDate of 2026-12-15 finds
        // December, while 2026-11-15 finds nothing because November starts earlier; no match gives
        // an empty array.
        return BusinessDataServiceHelper.load("bd_period", selectFields, new QFilter[] {
            new QFilter("periodtype", "=", periodType), new QFilter("begindate", "<=", bookDate),
            new QFilter("enddate", ">=", bookDate), new QFilter("begindate", ">=", beginDate)});
    }
}
