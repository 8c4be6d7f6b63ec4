/*
 * Global limits of the fund plan application, kept as custom parameters of the application.
 */
package kd.tmc.fpm.common.helper;

import java.util.Map;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;

public class FpmGlobalConfigHelper {

    private FpmGlobalConfigHelper() {
    }

    /** The configured value of the key, or the default when the application does not set it. */
    public static Object loadConfig(String key, String defaultValue) {
        AppCustomParam param = new AppCustomParam();
        param.setAppId(TmcAppEnum.FPM.getId());
        Map<String, String> values = SystemParamServiceHelper.loadAppCustomParameterFromCache(param);
        String value = values == null ? null : values.get(key);
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }
}
