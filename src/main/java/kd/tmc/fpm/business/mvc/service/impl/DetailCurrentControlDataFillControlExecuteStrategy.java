/*
 * Fills in the data that detail and current-period control need. Under current-period control a
 * parameter booked on a period other than its report period is controlled on the report period, so
 * the report period rows with the parameter's main dimension values are queried and kept as
 * optional rows. When detail control is checked, it records for every matched row which detail
 * dimensions carry a value on it, so that only the detail control bases the rows really have are
 * used to filter them.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * Decorator step of the control chain: it adds data to each control parameter and then hands
 * control to the wrapped strategy, which it receives at construction and passes on to the base
 * class.
 */
public class DetailCurrentControlDataFillControlExecuteStrategy extends AbstractControlExecuteStrategy {

    public DetailCurrentControlDataFillControlExecuteStrategy(AbstractControlExecuteStrategy controlStrategyDelegate) {
        super(controlStrategyDelegate);
    }

    @Override
    public void beforeDoControl() {
        fillParamDimInfoIfNeed();
        // Parameters with no system id are skipped by both fills. The delegate's beforeDoControl
        // runs only after every parameter has been handled, so later strategies see the optional
        // rows and the detail bitmap.
        for (ControlExecuteParam param : controlContext.getControlExecuteParamList()) {
            if (param.getSystemId() == null) {
                continue;
            }
            fillCurrentControlData(param);
            // The detail bitmap is built only when the context asks for detail control; otherwise
            // the parameter's bitmap is left as it is.
            if (controlContext.isCheckDetailControl()) {
                fillDetailDimBitMap(param);
            }
        }
        controlStrategyDelegate.beforeDoControl();
    }

    /**
     * Collects the report-period rows for a parameter booked on another period. For example, a
     * parameter on period P2 whose report period is P1 is looked up again with P1 in place of P2.
     */
    private void fillCurrentControlData(ControlExecuteParam param) {
        ControlStrategy strategy = getControlStrategy(param);
        FundPlanSystem system = controlContext.getSystem(param.getSystemId());
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Nothing is added when there is no strategy, the strategy is not current-period control,
        // the system has no period main dimension, there is no report period, or the parameter's
        // own period already equals the report period.
        if (strategy == null || strategy.getPeriodControlStrategyType() != PeriodControlStrategyType.CURRENT_CONTROL
                || periodDim == null || param.getReportPeriodId() == null
                || Objects.equals(toLong(param.getDimensionInfoBean().getMemberByDimensionId(periodDim.getId())), param.getReportPeriodId())) {
            return;
        }
        // The copy takes the report period, and the parameter's own dimension info keeps its
        // booked period for the other steps.
        DimensionInfoBean bean = param.getDimensionInfoBean().copy();
        bean.replaceValueIfContains(periodDim.getId(), param.getReportPeriodId());
        List<Dimension> dimList = new ArrayList<>(8);
        List<List<Object>> valList = new ArrayList<>(8);
        // The id list and member list of the bean are read by the same index. Only dimensions that
        // are main dimensions of the system go into the query, each with exactly one value.
        for (int i = 0; i < bean.getDimensionIdList().size(); i++) {
            Dimension dimension = system.getMainDimensionByDimensionId(bean.getDimensionIdList().get(i));
            if (dimension != null) {
                dimList.add(dimension);
                valList.add(Collections.singletonList(bean.getMemberIdList().get(i)));
            }
        }
        // Rows already among the parameter's matched rows are left out below, so a row is never
        // both matched and optional.
        Set<Long> existIds = param.getAllMatchedReportDataList().stream().map(ReportData::getId).collect(Collectors.toSet());
        // The query returns only effective rows and sets no metric scope, so rows of any metric
        // member with these dimension values come back.
        List<ReportData> rows = FpmServiceFactory.getBizService(IReportDataQueryService.class).queryReportDataForAllSystem(q -> {
            q.setDimIdList(dimList);
            q.setDimValList(valList);
            q.setEffectFlag(Boolean.TRUE);
            q.setNeedSourceIdEntry(false);
        });
        rows.stream().filter(rd -> !existIds.contains(rd.getId())).forEach(param.getOptionalMaybeNeedReportDataList()::add);
    }

    /**
     * For each matched row, records which of the system's detail dimensions carry a value on it.
     * For example, with detail dimensions D1, D2 and D3 and a row valued on D1 and D3, the key
     * list is [D1, D3] and the row id is added under it.
     */
    private void fillDetailDimBitMap(ControlExecuteParam param) {
        List<Long> detailDimIds = controlContext.getSystem(param.getSystemId()).getDetailDimList().stream()
                .map(Dimension::getId)
                .collect(Collectors.toList());
        // Rows are made distinct by id first, so a row that appears twice in the matched list is
        // added to the bitmap only once.
        for (ReportData row : CommonUtils.getDistinctList(param.getAllMatchedReportDataList(), ReportData::getId)) {
            // The key order follows the system's detail dimension list, not the row's own order.
            List<Long> keys = detailDimIds.stream()
                    .filter(id -> EmptyUtil.isNoEmpty(row.getDimValByDimensionId(id)))
                    .collect(Collectors.toList());
            param.getDetailDimBitMap().addValue(keys, row.getId());
        }
    }
}
