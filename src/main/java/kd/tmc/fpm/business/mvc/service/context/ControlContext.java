/*
 * Everything one control job shares: the operation (route key, name, code, execute type), the
 * parameter post-processors, the parameters, the control strategies, the systems and control
 * times (loaded once per system on first use), and the trace chains of the bills.
 */
package kd.tmc.fpm.business.mvc.service.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetailControlInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.control.ControlTraceIdInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * Holds the shared state of one control job. Most collections are final and are filled through
 * their getters or add methods; only the parameter list, the trace info map, the trace id info and
 * the update info can be swapped through setters.
 */
public class ControlContext {

    private String dbRouteKey;
    private String opName;
    private String opCode;
    private PlanExecuteOpType planExecuteOpType;
    private boolean checkDetailControl;
    /**
     * Post-processors are kept in the order they were added; the list can only grow through
     * addControlExecuteParamPostProcessor or the returned list itself.
     */
    private final List<IControlExecuteParamPostProcessor> controlExecuteParamPostProcessorList = new ArrayList<>(4);
    /**
     * Starts as an empty list, so callers can read it before any setter runs; the setter replaces
     * the list rather than adding to it.
     */
    private List<ControlExecuteParam> controlExecuteParamList = new ArrayList<>(8);
    private final ControlStrategyDetailControlInfo controlStrategyDetailControlInfo = new ControlStrategyDetailControlInfo();
    /**
     * Cache of loaded systems keyed by system id, filled lazily by getSystem.
     */
    private final Map<Long, FundPlanSystem> systemMap = new HashMap<>(4);
    /**
     * Cache of control times keyed by system id, filled lazily by getControlTime; a null value
     * here means that system was already looked up and has no control time.
     */
    private final Map<Long, ControlTime> controlTimeMap = new HashMap<>(4);
    private Map<String, List<ControlTraceInfo>> controlTraceInfoMap = new HashMap<>(8);
    /**
     * Starts as an empty instance so readers never get null before the setter is called.
     */
    private ControlTraceIdInfo controlTraceIdInfo = new ControlTraceIdInfo();
    /**
     * <单据id, 单据已有的追溯记录id>
     */
    private final Map<Long, Long> billTraceRecordIdMap = new HashMap<>(8);
    /**
     * <执行记录id, 执行记录>：本次加载的追溯链路上的记录，同一记录只有一个对象
     */
    private final Map<Long, PlanExecuteRecord> planExecuteRecordMap = new HashMap<>(16);
    /**
     * 单据此前执行失败的记录
     */
    private final List<PlanExecuteRecord> errorPlanExecuteRecordList = new ArrayList<>(4);
    /**
     * 正在处理的执行记录变更
     */
    private ControlUpdateInfo controlUpdateInfo;

    /**
     * Processors are not checked for null or duplicates; adding the same one twice keeps both.
     */
    public void addControlExecuteParamPostProcessor(IControlExecuteParamPostProcessor processor) {
        controlExecuteParamPostProcessorList.add(processor);
    }

    /**
     * Strategies are handed on to the detail control info, which owns their order and storage.
     */
    public void addControlStrategy(List<ControlStrategy> controlStrategies) {
        controlStrategyDetailControlInfo.addControlStrategy(controlStrategies);
    }

    /**
     * 适用于该体系、编报类型及编报主体的控制策略，无则为null
     */
    public ControlStrategy getControlStrategy(Long systemId, Long reportTypeId, Long reportOrgId) {
        // The first strategy in list order whose isApply accepts the three ids wins, so the order
        // in which strategies were added decides ties.
        return controlStrategyDetailControlInfo.getControlStrategyList().stream()
                .filter(strategy -> strategy.isApply(systemId, reportTypeId, reportOrgId))
                .findFirst()
                .orElse(null);
    }

    public FundPlanSystem getSystem(Long systemId) {
        // computeIfAbsent stores nothing when the loader returns null, so an unknown system id is
        // looked up again on every call instead of being cached.
        return systemMap.computeIfAbsent(systemId, id -> FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(id));
    }

    /**
     * 体系的控制执行时机，未配置时为null（每个体系只加载一次）
     */
    public ControlTime getControlTime(Long systemId) {
        // containsKey is used instead of computeIfAbsent so that a null control time is also
        // cached and the repository is hit only once per system.
        if (!controlTimeMap.containsKey(systemId)) {
            controlTimeMap.put(systemId, FpmServiceFactory.getBizService(IControlRepository.class).loadControlTime(systemId));
        }
        // Returns null both for a system without a configured control time and after a null was
        // cached.
        return controlTimeMap.get(systemId);
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public void setDbRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpCode() {
        return opCode;
    }

    public void setOpCode(String opCode) {
        this.opCode = opCode;
    }

    public PlanExecuteOpType getPlanExecuteOpType() {
        return planExecuteOpType;
    }

    public void setPlanExecuteOpType(PlanExecuteOpType planExecuteOpType) {
        this.planExecuteOpType = planExecuteOpType;
    }

    public boolean isCheckDetailControl() {
        return checkDetailControl;
    }

    public void setCheckDetailControl(boolean checkDetailControl) {
        this.checkDetailControl = checkDetailControl;
    }

    /**
     * Returns the live list, so callers may add or reorder processors directly.
     */
    public List<IControlExecuteParamPostProcessor> getControlExecuteParamPostProcessorList() {
        return controlExecuteParamPostProcessorList;
    }

    public List<ControlExecuteParam> getControlExecuteParamList() {
        return controlExecuteParamList;
    }

    /**
     * Replaces the list; earlier references to the old list no longer see later changes.
     */
    public void setControlExecuteParamList(List<ControlExecuteParam> controlExecuteParamList) {
        this.controlExecuteParamList = controlExecuteParamList;
    }

    public ControlStrategyDetailControlInfo getControlStrategyDetailControlInfo() {
        return controlStrategyDetailControlInfo;
    }

    public Map<String, List<ControlTraceInfo>> getControlTraceInfoMap() {
        return controlTraceInfoMap;
    }

    /**
     * The map is replaced wholesale; nothing is merged from the previous map.
     */
    public void setControlTraceInfoMap(Map<String, List<ControlTraceInfo>> controlTraceInfoMap) {
        this.controlTraceInfoMap = controlTraceInfoMap;
    }

    public ControlTraceIdInfo getControlTraceIdInfo() {
        return controlTraceIdInfo;
    }

    public void setControlTraceIdInfo(ControlTraceIdInfo controlTraceIdInfo) {
        this.controlTraceIdInfo = controlTraceIdInfo;
    }

    /**
     * Filled by DefaultBillTraceIdManager with the record ids of bills that already have a trace
     * row, and read by AbstractControlStrategy.setNewControlTraceId so that a broken bill reuses
     * its existing row.
     */
    public Map<Long, Long> getBillTraceRecordIdMap() {
        return billTraceRecordIdMap;
    }

    /**
     * Live map; callers add to it directly, which keeps one object per record id.
     */
    public Map<Long, PlanExecuteRecord> getPlanExecuteRecordMap() {
        return planExecuteRecordMap;
    }

    /**
     * Live list; entries are added through this getter.
     */
    public List<PlanExecuteRecord> getErrorPlanExecuteRecordList() {
        return errorPlanExecuteRecordList;
    }

    public ControlUpdateInfo getControlUpdateInfo() {
        return controlUpdateInfo;
    }

    /**
     * May be set to null; nothing here checks it.
     */
    public void setControlUpdateInfo(ControlUpdateInfo controlUpdateInfo) {
        this.controlUpdateInfo = controlUpdateInfo;
    }
}
