/*
 * Hands out the implementation of a business service or repository interface. Implementations
 * are named by class name, loaded when first asked for and then shared; a class that cannot be
 * loaded or built is reported with a business exception.
 */
package kd.tmc.fpm.business.servicefactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

/**
 * Registry of business services keyed by interface class. Each implementation is named by class
 * name, built by reflection the first time its interface is asked for, and the same instance is
 * then handed to every caller. An interface with no registered name, or a class that cannot be
 * loaded, checked or built, ends in a KDBizException.
 */
public class FpmServiceFactory {

    /**
     * Prefix that register puts in front of both names. The resulting key must equal
     * Class.getName() of the interface: "mvc.repository.IReportRepository" is stored as
     * "kd.tmc.fpm.business.mvc.repository.IReportRepository".
     */
    private static final String BIZ = "kd.tmc.fpm.business.";

    /** Interface name to implementation class name. */
    private static final Map<String, String> IMPL_NAMES = new HashMap<>(64);
    /**
     * Keyed by the interface's Class object rather than by implementation. It is a
     * ConcurrentHashMap so that lookups and putIfAbsent can run from several threads at once,
     * whereas IMPL_NAMES is written only by the static block below and only read afterwards.
     */
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>(32);

    static {
        register("mvc.repository.IReportRepository", "mvc.repository.impl.ReportRepository");
        register("mvc.repository.IInoutCollectRepository", "mvc.repository.impl.InoutCollectRepository");
        register("mvc.repository.IInnerCancelRuleRepository", "mvc.repository.impl.InnerCancelRuleRepository");
        register("mvc.repository.IDimensionRepository", "mvc.repository.impl.DimensionRepository");
        register("mvc.repository.IBodySystemRepository", "mvc.repository.impl.BodySystemRepository");
        register("mvc.repository.ITemplateRepository", "mvc.repository.impl.TemplateRepository");
        register("mvc.repository.ISumPlanRepository", "mvc.repository.impl.SumPlanRepository");
        register("mvc.repository.IControlRepository", "mvc.repository.impl.ControlRepository");
        register("mvc.repository.inspection.IInspectionConfigRepository", "mvc.repository.inspection.impl.InspectionConfigRepository");
        register("mvc.repository.inspection.IInspectionLogRepository", "mvc.repository.inspection.impl.InspectionLogRepository");
        register("dataproc.query.IReportDataQueryService", "dataproc.query.ReportDataQueryService");
        register("dataproc.query.IMatchRuleBizBillQueryService", "dataproc.query.MatchRuleBizBillQueryService");
        register("dataproc.save.IDataSaveService", "dataproc.save.impl.DataSaveServiceImpl");
        // DataSaveServiceImpl also backs IDataSaveService above, but because instances are keyed
        // by interface, each of the two interfaces gets its own object.
        register("dataproc.save.IReportDataSaveService", "dataproc.save.impl.DataSaveServiceImpl");
        register("dataproc.save.IInOutCollectSaveService", "dataproc.save.impl.InOutCollectSaveServiceImpl");
        register("dataproc.save.ISyncShrekReportDataService", "dataproc.save.impl.SyncShrekReportDataServiceImpl");
        register("service.dimension.ICustomDimSeqService", "service.dimension.impl.CustomDimSeqServiceImpl");
        register("service.sumreport.service.ISummaryConfigService", "service.sumreport.service.impl.SummaryConfigServiceImpl");
        register("service.innertrade.IInnerTradeService", "service.innertrade.impl.InnerTradeServiceImpl");
        register("service.innertrade.IReportInnerTradeCheckService", "service.innertrade.impl.ReportInnerTradeCheckServiceImpl");
        register("service.rpc.IFpmControlRpcService", "service.rpc.impl.FpmControlRpcService");
        register("domain.service.ITemplateService", "domain.service.impl.TemplateService");
        register("domain.service.IReportService", "domain.service.impl.ReportService");
        register("domain.service.ISumPlanService", "domain.service.impl.SumPlanService");
        register("domain.service.IAnalysisReportBizService", "domain.service.impl.AnalysisReportBizService");
        register("mvc.service.SumPlanDataService", "mvc.service.impl.SumPlanDataServiceImpl");
        register("mvc.service.IReportBizService", "mvc.service.impl.ReportBizService");
        register("mvc.service.IControlBizService", "mvc.service.impl.ControlBizService");
        register("mvc.service.ISumPlanManageService", "mvc.service.impl.SumPlanManageServiceImpl");
        register("mvc.service.ISumPlanBizService", "mvc.service.impl.SumPlanBizServiceImpl");
        register("mvc.service.IControlExecuteManager", "mvc.service.impl.ControlExecuteManager");
        register("mvc.service.inspection.query.InspectLogQueryService", "mvc.service.inspection.query.impl.InspectLogQueryServiceImpl");
    }

    private FpmServiceFactory() {
    }

    /**
     * Every call comes from the static initializer, so the name map is complete before the first
     * getBizService call can read it.
     */
    private static void register(String itf, String impl) {
        IMPL_NAMES.put(BIZ + itf, BIZ + impl);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getBizService(Class<T> clazz) {
        // Fast path: once an instance is stored, it is returned without any reflection.
        Object instance = INSTANCES.get(clazz);
        if (instance == null) {
            // built outside the map, so an implementation whose constructor asks for other
            // services can be built while another one is being built
            instance = newInstance(clazz);
            // If two threads miss at the same time, both build an instance, but only the first one
            // stored is kept and the other is discarded. Every caller therefore receives the same
            // object, although a constructor may run more than once for the same interface.
            Object existing = INSTANCES.putIfAbsent(clazz, instance);
            instance = existing == null ? instance : existing;
        }
        // The unchecked cast holds because newInstance has already checked that the implementation
        // is assignable to clazz.
        return (T) instance;
    }

    private static Object newInstance(Class<?> clazz) {
        // Lookup by the interface's full name. A class that was never registered, including an
        // implementation class passed in place of its interface, has no entry and fails on the
        // next line.
        String implName = IMPL_NAMES.get(clazz.getName());
        if (implName == null) {
            throw new KDBizException("no implementation registered for " + clazz.getName());
        }
        try {
            // The class is loaded through this factory's class loader, and passing true runs its
            // static initializers now; a failure there surfaces as a LinkageError in the catch
            // below.
            Class<?> implClass = Class.forName(implName, true, FpmServiceFactory.class.getClassLoader());
            // Guards against a wrong registration, so that the cast in getBizService cannot fail
            // later at the caller.
            if (!clazz.isAssignableFrom(implClass)) {
                throw new KDBizException(implName + " does not implement " + clazz.getName());
            }
            // Needs a no-argument constructor that this class can reach; a missing constructor, an
            // inaccessible one, or one that throws all end up in the catch as
            // ReflectiveOperationException.
            return implClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new KDBizException("create " + implName + " for " + clazz.getName() + " failed: " + e);
        }
    }
}
