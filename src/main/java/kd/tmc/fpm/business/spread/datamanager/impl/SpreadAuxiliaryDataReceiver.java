/*
 * Receiver that turns the changed data cells of a sheet into report data: each cell updates the
 * report data found by data id or by dimension members, or else a new one, and each report data is
 * wrapped once into the receive list.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataWrapper;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.formula.impl.FormulaCalculator;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataFillAction;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 表格数据接收器：把表格中变化的数据单元格写成报表的数据（已有的按数据ID或维度成员找到并更新，
 * 没有的新建），每条报表数据只包装一次放入接收列表
 */
public class SpreadAuxiliaryDataReceiver {

    /**
     * Always has a template: the constructor loads the full report when the one passed in has
     * none.
     */
    private final Report report;

    /**
     * Owned by the caller; every distinct report data is appended to it exactly once.
     */
    private final List<ReportDataWrapper> receiveList;

    /**
     * 是否接收参考期间的数据
     */
    private final boolean reference;

    /**
     * The dimensions used both to match cells against existing report data and to build new report
     * data. Metric, vi and plan-amount detail dimensions are excluded.
     */
    private final List<TemplateDim> dimList;

    /**
     * Built on first use from the report's data, keyed by data id.
     */
    private Map<Long, ReportData> dataIdMap;

    /**
     * Keyed by object identity, so each report data object gets exactly one wrapper. New data,
     * which have no id yet, are kept apart even if their equals would match.
     */
    private final Map<ReportData, ReportDataWrapper> wrapperMap = new IdentityHashMap<>(16);

    public SpreadAuxiliaryDataReceiver(Report report, List<ReportDataWrapper> receiveList) {
        this(report, receiveList, false);
    }

    /**
     * @param report 接收数据的报表；只带表头的报表（无模板）按ID载入其模板与数据
     */
    public SpreadAuxiliaryDataReceiver(Report report, List<ReportDataWrapper> receiveList, boolean reference) {
        // The reload uses the shared IReportRepository from FpmServiceFactory.
        this.report = report.getTemplate() != null ? report
                : FpmServiceFactory.getBizService(IReportRepository.class).loadReportWithAllDimension(report.getId());
        this.receiveList = receiveList;
        this.reference = reference;
        this.dimList = this.report.getTemplate().getAllTemplateDim().stream()
                .filter(d -> d.getDimType() != DimensionType.METRIC && !d.isViDim() && d.getDetailDimType() != DetailDimType.PLAN_AMOUNT)
                .collect(Collectors.toList());
    }

    public boolean isReference() {
        return reference;
    }

    /**
     * 接收一个单元格的新值
     *
     * @param dimensionInfo 单元格的维度成员（同一维度取第一个）
     * @param metric        单元格的度量，null时写计划金额
     * @param dataId        单元格原来对应的报表数据ID
     * @param newValue      新值
     */
    public void receive(DimensionInfoBean dimensionInfo, MetricMember metric, Long dataId, Object newValue) {
        // In reference mode, and for cells without a data id, the id is ignored and the data is
        // found by its members instead.
        ReportData reportData = dataId == null || reference ? null : getDataIdMap().get(dataId);
        if (reportData != null) {
            // Found by id, so members edited on the detail row are copied onto the data before the
            // amount is set.
            setChangedDimValues(reportData, dimensionInfo);
        } else {
            reportData = findByDimension(dimensionInfo);
        }
        // The flag is taken before creation and later passed to the wrapper.
        boolean newData = reportData == null;
        if (newData) {
            reportData = createReportData(dimensionInfo);
        }
        // A blank cell gives a null amount, which is passed on to setMetricValue as null.
        BigDecimal amt = newValue == null ? null : FormulaCalculator.toBigDecimal(newValue);
        ReportDataFillAction.setMetricValue(reportData, metric, amt);
        reportData.setDirty(Boolean.TRUE);
        // Several metric cells on the same row resolve to the same report data, so only the first
        // one adds a wrapper. The wrapper's new-data flag therefore comes from that first call.
        if (!wrapperMap.containsKey(reportData)) {
            ReportDataWrapper wrapper = new ReportDataWrapper(reportData, newData);
            wrapperMap.put(reportData, wrapper);
            receiveList.add(wrapper);
        }
    }

    private Map<Long, ReportData> getDataIdMap() {
        if (dataIdMap == null) {
            // A missing list counts as empty, data without an id are left out, and on a duplicate
            // id the first one is kept.
            List<ReportData> dataList = report.getReportDataList() == null ? new ArrayList<>(0) : report.getReportDataList();
            dataIdMap = dataList.stream().filter(rd -> rd.getId() != null)
                    .collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
        }
        return dataIdMap;
    }

    private ReportData findByDimension(DimensionInfoBean dimensionInfo) {
        // The candidates are the loaded data plus the data this receiver created earlier (id still
        // null). A later cell on a new row therefore reuses the data created by an earlier cell on
        // that row, rather than creating a second one.
        List<ReportData> candidates = new ArrayList<>(getDataIdMap().values());
        wrapperMap.keySet().stream().filter(rd -> rd.getId() == null).forEach(candidates::add);
        for (ReportData rd : candidates) {
            // Every dimension in dimList must agree: both sides null, or equal string forms. The
            // first matching candidate is returned.
            boolean match = dimList.stream().allMatch(dim -> {
                Object cellVal = dimensionInfo.getMemberByDimensionId(dim.getDimensionId());
                Object dataVal = rd.getDimValByDimensionId(dim.getDimensionId());
                return cellVal == null ? dataVal == null : dataVal != null && Objects.equals(cellVal.toString(), dataVal.toString());
            });
            if (match) {
                return rd;
            }
        }
        return null;
    }

    /**
     * 明细表行内维度列上修改的成员，写到按数据ID找到的报表数据上
     */
    private void setChangedDimValues(ReportData reportData, DimensionInfoBean dimensionInfo) {
        // Walks the two parallel lists up to the shorter length. A dimension is changed only if it
        // appears in the cell's members and in dimList.
        List<TemplateDim> dataDims = reportData.getDimList();
        List<Object> dataVals = reportData.getDimValList();
        for (int i = 0; dataDims != null && dataVals != null && i < dataDims.size() && i < dataVals.size(); i++) {
            Long dimensionId = dataDims.get(i) == null ? null : dataDims.get(i).getDimensionId();
            if (!dimensionInfo.getDimensionIdList().contains(dimensionId)
                    || dimList.stream().noneMatch(d -> Objects.equals(d.getDimensionId(), dimensionId))) {
                continue;
            }
            Object cellVal = dimensionInfo.getMemberByDimensionId(dimensionId);
            // Writes only on a difference in string form, so a Long and a String holding the same
            // id are left alone.
            if (!Objects.equals(Objects.toString(cellVal, null), Objects.toString(dataVals.get(i), null))) {
                dataVals.set(i, cellVal);
            }
        }
    }

    private ReportData createReportData(DimensionInfoBean dimensionInfo) {
        ReportData reportData = new ReportData();
        reportData.setReportId(report.getId());
        reportData.setSystemId(report.getSystemId());
        // A copy, so later changes to this data's dimension list do not alter the receiver's own
        // list.
        reportData.setDimList(new ArrayList<>(dimList));
        // Values follow the order of dimList; a dimension missing from the cell's members gets
        // null.
        reportData.setDimValList(dimList.stream().map(d -> dimensionInfo.getMemberByDimensionId(d.getDimensionId())).collect(Collectors.toList()));
        // Uses the report's first period member when there is one; otherwise the period is left
        // unset.
        if (report.getPeriodMemberList() != null && !report.getPeriodMemberList().isEmpty()) {
            reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
        }
        reportData.setMainTable(report.getTemplate().isMainTable());
        reportData.setAmountUnit(report.getTemplate().getAmountUnit());
        reportData.setAuxiliaryInfo(true);
        reportData.setEditable(true);
        reportData.setEffectFlag(true);
        return reportData;
    }
}
