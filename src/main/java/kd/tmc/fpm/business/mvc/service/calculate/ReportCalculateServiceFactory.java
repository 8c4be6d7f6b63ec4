/*
 * Hands out the report calculation services; they keep no state, so one instance of each is
 * shared.
 */
package kd.tmc.fpm.business.mvc.service.calculate;

import kd.tmc.fpm.business.mvc.service.calculate.impl.ReportActAmountCalculateServiceImpl;
import kd.tmc.fpm.business.mvc.service.calculate.impl.ReportScopeCalculateServiceImpl;

public class ReportCalculateServiceFactory {

    private static final ReportCalculateService SCOPE_SERVICE = new ReportScopeCalculateServiceImpl();

    private static final ReportCalculateService ACT_AMOUNT_SERVICE = new ReportActAmountCalculateServiceImpl();

    private ReportCalculateServiceFactory() {
    }

    /** 按范围数据计算（范围数据及受其影响的公式数据） */
    public static ReportCalculateService getScopeService() {
        return SCOPE_SERVICE;
    }

    /** 计算预实发生数 */
    public static ReportCalculateService getActAmountService() {
        return ACT_AMOUNT_SERVICE;
    }
}
