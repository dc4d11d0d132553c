/*
 * Reads the finance reimbursement app's parameters, per org.
 */
package kd.fi.fr.utils;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * @description 基础数据公共方法
 */
public class BaseDataHelper {

    /**
     * 取组织的财务报账参数
     */
    public static Object getFrParam(String key, long orgId) {
        AppParam param = new AppParam(GenVoucherUtil.getCurrentAppId("fr"), orgId);
        return SystemParamServiceHelper.loadAppParameterFromCache(param, key);
    }
}
