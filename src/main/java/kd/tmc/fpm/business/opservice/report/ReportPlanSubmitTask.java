/*
 * Runnable that submits one report by id through the tmc biz service reportPlanSingleNaviSubmit,
 * method submit, inside a fresh transaction; getAppId chooses which app hosts that service.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;

public class ReportPlanSubmitTask implements Runnable{
    private Long id;
    public ReportPlanSubmitTask(long id) {
        this.id = id;
    }

    @Override
    public void run() {
        // requiresNew gives each task its own transaction, closed by try-with-resources when the
        // call returns or throws.
        try (TXHandle tx = TX.requiresNew()) {
            DispatchServiceHelper.invokeBizService("tmc", getAppId(), "reportPlanSingleNaviSubmit", "submit", new Object[]{id});
        }
    }

    public static String getAppId() {
        AppCustomParam param = new AppCustomParam();
        param.setAppId(TmcAppEnum.FPM.getId());
        Map<String, String> paramValue = SystemParamServiceHelper.loadAppCustomParameterFromCache(param);
        // Uses the FpmCalAppId value from the cached FPM app parameters when present, otherwise
        // the FPM app's own value.
        if (paramValue.containsKey("FpmCalAppId")) {
            return String.valueOf(paramValue.get("FpmCalAppId"));
        } else {
            return TmcAppEnum.FPM.getValue();
        }
    }
}
