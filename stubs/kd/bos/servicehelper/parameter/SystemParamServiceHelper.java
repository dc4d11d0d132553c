/* Stand-in for the host platform (not its code): app parameters per app id and org. */
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;
import standin.Store;

public class SystemParamServiceHelper {

    public static Object loadAppParameterFromCache(AppParam param, String name) {
        return Store.APP_PARAMS.get(param.getAppId() + "|" + param.getOrgId() + "|" + name);
    }

    /** How setup data sets a parameter. */
    public static void saveAppParameter(AppParam param, String name, Object value) {
        Store.APP_PARAMS.put(param.getAppId() + "|" + param.getOrgId() + "|" + name, value);
    }
}
