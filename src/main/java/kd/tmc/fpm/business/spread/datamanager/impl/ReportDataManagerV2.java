/*
 * Report data manager kept as JSON in the page cache. After a restore it rebuilds the formula
 * graph of the calculation model to recalculate dependent cells when a cell changes; on save it
 * compares each input data cell with its loaded value and passes the changed ones to a receiver.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.annotation.JSONField;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.formula.IFormulaManagerV2;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManagerV2;
import kd.tmc.fpm.business.spread.formula.impl.FormulaCalculator;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 可序列化的报表数据管理器：以JSON存入页面缓存，恢复后按计算模型中的公式重建依赖图完成重算，
 * 保存时逐个比较数据单元格的新旧值，把变化的交给报表数据接收器
 */
public class ReportDataManagerV2 extends ReportDataManager implements IReportDataManagerV2 {

    /**
     * 页面缓存中管理器的键
     */
    public static final String CACHE_KEY = "fpm_reportDataManagerV2";

    /**
     * Transient and never serialized, so after the manager is restored from JSON it is null and is
     * rebuilt on first use by getFormulaManager.
     */
    private transient IFormulaManagerV2 formulaManager;

    public ReportDataManagerV2() {
    }

    public ReportDataManagerV2(FundPlanSystem system, ReportDataSource report, List<Long> pageDimMemberIds, int executorType) {
        // This kind of manager is not tied to a sheet page, so pageId stays null.
        super(system, report, pageDimMemberIds, null, executorType);
    }

    /**
     * 写入页面缓存
     */
    public void cache(IFpmPageCacheService pageCacheService) {
        // Serializes the whole manager under CACHE_KEY. Getters marked serialize = false, such as
        // the formula manager and the calc model getter, are left out. batchCommit then flushes
        // the put.
        pageCacheService.put(CACHE_KEY, FpmSerializeUtil.serializeJson(this));
        pageCacheService.batchCommit();
    }

    /**
     * 计算模型保留载入时的值，作为保存时比较新旧值的依据
     */
    @Override
    public List<CacheCell> updateData(CacheCell cacheCell, CellDataSource cellDataSource) {
        // A null result from the formula manager becomes an empty list, so callers can iterate
        // without a null check.
        List<CacheCell> result = getFormulaManager().updateData(cacheCell, cellDataSource);
        return result == null ? new ArrayList<>(0) : result;
    }

    @JSONField(serialize = false)
    public IFormulaManagerV2 getFormulaManager() {
        if (formulaManager == null) {
            // Built lazily from the current calc model and template type. Any edits made to that
            // model before the first call are therefore part of the graph.
            formulaManager = new DAGFormulaManagerV2(getReportCalcModel(), Boolean.FALSE, getReportTemplate().getTemplateType());
        }
        return formulaManager;
    }

    @Override
    public void reverseDataToReportDataReceiver(CellDataSource cellDataSource, SpreadAuxiliaryDataReceiver receiver) {
        ReportCalcModel model = getReportCalcModel();
        // Detail handling needs both a non-null template type and isDetail.
        boolean detail = getReportTemplate().getTemplateType() != null && getReportTemplate().getTemplateType().isDetail();
        Set<Integer> changedRows = new HashSet<>();
        if (detail) {
            // 明细表的维度成员在行内的维度列上，先取表格中的新值
            for (ReportCalcVal calcVal : model.getDataValList()) {
                if (!calcVal.isDataCell() && cellDataSource.containsCell(calcVal.getRow(), calcVal.getCol())) {
                    Object dimValue = cellDataSource.getValue(calcVal.getRow(), calcVal.getCol());
                    // Compared as strings, with null kept as null, so 1 and "1" count as
                    // unchanged.
                    if (!Objects.equals(Objects.toString(dimValue, null), Objects.toString(calcVal.getValue(), null))) {
                        changedRows.add(calcVal.getRow());
                    }
                    calcVal.setValue(dimValue);
                }
            }
        }
        Dimension metricDim = getSystem().getMainDimensionByDimType(DimensionType.METRIC);
        for (ReportCalcVal calcVal : model.getDataValList()) {
            // 汇总与公式单元格由计算得出，不回写
            if (!calcVal.isDataCell() || calcVal.isSummary() || calcVal.getFormula() != null || calcVal.isReferenceCell() != receiver.isReference()
                    || !cellDataSource.containsCell(calcVal.getRow(), calcVal.getCol())) {
                continue;
            }
            Object newValue = cellDataSource.getValue(calcVal.getRow(), calcVal.getCol());
            // A cell is skipped only when its value is the same, it already has report data or is
            // blank, and its row's members are unchanged. For example, an unchanged 100 with no
            // data id is still sent, so that report data is created for it.
            if (isSameValue(newValue, calcVal.getValue()) && (calcVal.getDataId() != null || newValue == null)
                    && !changedRows.contains(calcVal.getRow())) {
                continue;
            }
            // Detail sheets take their members from the virtual-aware lookup, which includes the
            // row's dimension columns updated above.
            DimensionInfoBean info = detail ? model.getDimensionInfoWithVirtual(calcVal.getCol(), calcVal.getRow())
                    : model.getDimensionInfo(calcVal.getCol(), calcVal.getRow());
            MetricMember metric = null;
            // Resolves the metric through the metric dimension's member id found in the cell's
            // members. If there is no metric dimension, no member id, or the member is not a
            // MetricMember, metric stays null and the receiver writes the plan amount.
            if (metricDim != null) {
                Object metricId = info.getMemberByDimensionId(metricDim.getId());
                DimMember member = metricId == null ? null : metricDim.getDimMemberById(Long.valueOf(metricId.toString()));
                metric = member instanceof MetricMember ? (MetricMember) member : null;
            }
            receiver.receive(info, metric, calcVal.getDataId(), newValue);
        }
    }

    private static boolean isSameValue(Object a, Object b) {
        // Two nulls are equal, while a single null always differs.
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number || b instanceof Number) {
            // Numbers are compared with compareTo after conversion, so scale is ignored: 1.0 and
            // 1.00 are the same value.
            return FormulaCalculator.toBigDecimal(a).compareTo(FormulaCalculator.toBigDecimal(b)) == 0;
        }
        return Objects.equals(a.toString(), b.toString());
    }
}
