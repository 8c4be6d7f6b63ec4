/*
 * Brings the data cube of a report's fund plan system up to date for the report: every dimension
 * the report's data names is sent to the cube with all its members (so each data row has its
 * members there), through a dimension sync command, and the outcome is recorded on the report
 * (shreksyncstatus). A rejected command marks the report as not synced and is passed on.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.ReportPoConverter;
import kd.tmc.fpm.business.mvc.converter.ShrekModelConverter;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportNewRepository;
import kd.tmc.fpm.olap.command.ShrekSyncCommand;
import kd.tmc.fpm.olap.command.executor.ShrekExecutor;
import kd.tmc.fpm.olap.enums.ShrekCommandType;
import kd.tmc.fpm.olap.enums.ShrekSyncStatus;
import kd.tmc.fpm.olap.utils.ShrekIdUtil;

public class SyncShrekReportDataServiceImpl implements ISyncShrekReportDataService {

    private static final Log logger = LogFactory.getLog(SyncShrekReportDataServiceImpl.class);

    @Override
    public void syncReport(Long reportId) {
        List<Report> reports = ReportNewRepository.loadReport(java.util.Collections.singletonList(reportId));
        if (reports.isEmpty()) {
            return;
        }
        Report report = reports.get(0);
        FundPlanSystem system = new DimensionRepository().loadSystem(report.getSystemId());
        if (system == null) {
            return;
        }
        // the main and custom dimensions the report's data rows carry values of
        Set<Long> dimIds = new LinkedHashSet<>(8);
        for (ReportData data : report.getReportDataList()) {
            for (TemplateDim dim : data.getDimList()) {
                if (dim.getDimType() != null && dim.getDimType() != DimensionType.DETAILDIM && !dim.getDimType().isVirtualDim()) {
                    dimIds.add(dim.getDimensionId());
                }
            }
        }
        List<Dimension> dims = new ArrayList<>(dimIds.size());
        dimIds.stream().map(system::getMainDimensionByDimensionId).filter(Objects::nonNull).forEach(dims::add);
        if (dims.isEmpty()) {
            return;
        }
        String cubeNumber = ShrekIdUtil.getCubeNumber(String.valueOf(system.getId()), system.getNumber());
        ShrekSyncCommand command = new ShrekSyncCommand();
        command.setMetaDataByNumber(cubeNumber);
        command.setCommandType(ShrekCommandType.SYNC_DIMENSION);
        command.setDimensionList(ShrekModelConverter.convertAndFillRoot(cubeNumber, dims));
        try {
            ShrekExecutor.execute(command);
            markReport(reportId, ShrekSyncStatus.SYNC_DONE);
        } catch (RuntimeException e) {
            logger.error("[SyncShrekReportData] report " + reportId + " not synced", e);
            markReport(reportId, ShrekSyncStatus.SYNC_FAILED);
            throw e;
        }
    }

    private static void markReport(Long reportId, ShrekSyncStatus status) {
        if (!QueryServiceHelper.exists(ReportPoConverter.ENTITY, reportId)) {
            return;
        }
        DynamicObject po = TmcDataServiceHelper.loadSingle(reportId, ReportPoConverter.ENTITY);
        po.set("shreksyncstatus", status.name());
        SaveServiceHelper.save(new DynamicObject[]{po});
    }
}
