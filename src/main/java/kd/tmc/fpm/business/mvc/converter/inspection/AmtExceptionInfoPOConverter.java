/*
 * Converts inspection logs of fpm_inspection_log in both directions. A log head holds the
 * inspection config, system, scope, execution time and error flag; its entry "entryentity" holds
 * one row per amount exception found (report, report data row, dimension combination, error text,
 * repair result).
 */
package kd.tmc.fpm.business.mvc.converter.inspection;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtExceptionInfo;
import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * The Converter side reads a stored log into an AmtConsistencyLog. The IConverter side writes any
 * BaseLog into a new fpm_inspection_log object. ConverterFactory registers this class for both
 * directions.
 */
public class AmtExceptionInfoPOConverter implements Converter<AmtConsistencyLog>, IConverter<DynamicObject, BaseLog> {

    public static final String ENTITY = "fpm_inspection_log";
    private static final String ENTRY = "entryentity";

    @Override
    public AmtConsistencyLog convert(DynamicObject dy) {
        AmtConsistencyLog log = new AmtConsistencyLog();
        log.setId(dy.getLong("id"));
        log.setInspectionConfigId(dy.getLong("inspection_config.id"));
        log.setSystemId(dy.getLong("bodysys.id"));
        // Scope and repair result are stored as their number. They are mapped back through
        // ITypeEnum.getByNumber here, and written with getNumber below, so both directions use the
        // same code.
        log.setInspectionScope(ITypeEnum.getByNumber(dy.getString("inspectionscope"), InspectionScope.class));
        log.setExecDate(dy.getDate("execdate"));
        log.setError(dy.getBoolean("iserror"));
        List<AmtExceptionInfo> infoList = new ArrayList<>(8);
        // Each entry row becomes one AmtExceptionInfo, in stored order. An empty entry gives an
        // empty list, never null.
        for (DynamicObject row : dy.getDynamicObjectCollection(ENTRY)) {
            AmtExceptionInfo info = new AmtExceptionInfo();
            info.setId(row.getLong("id"));
            info.setReportId(row.getLong("report.id"));
            info.setReportDataId(row.getLong("reportdataid"));
            info.setDimensionCombo(row.getString("dimensioncombo"));
            info.setErrorInfo(row.getString("errorinfo"));
            info.setRepairResult(ITypeEnum.getByNumber(row.getString("repairresult"), InspectionRepairResult.class));
            infoList.add(info);
        }
        log.setAmtExceptionInfoList(infoList);
        return log;
    }

    @Override
    public DynamicObject convert(BaseLog log) {
        // A new object is built on every call. Only a non-null, non-zero id is copied onto it, so
        // a log with id null or 0 is written without an id of its own.
        DynamicObject dy = TmcDataServiceHelper.newDynamicObject(ENTITY);
        if (log.getId() != null && log.getId() != 0L) {
            dy.set("id", log.getId());
        }
        // Reference fields are set with raw ids, not with loaded objects.
        dy.set("inspection_config", log.getInspectionConfigId());
        dy.set("bodysys", log.getSystemId());
        // A null scope is written as null rather than calling getNumber on it; the repair result
        // below follows the same rule.
        dy.set("inspectionscope", log.getInspectionScope() == null ? null : log.getInspectionScope().getNumber());
        dy.set("execdate", log.getExecDate());
        dy.set("iserror", log.isError());
        DynamicObjectCollection entries = dy.getDynamicObjectCollection(ENTRY);
        // Only an AmtConsistencyLog carries exception rows. Any other BaseLog is written as a head
        // with an empty entry.
        if (log instanceof AmtConsistencyLog) {
            for (AmtExceptionInfo info : ((AmtConsistencyLog) log).getAmtExceptionInfoList()) {
                DynamicObject row = entries.addNew();
                // Rows follow the head's id rule: only a non-null, non-zero id is copied.
                if (info.getId() != null && info.getId() != 0L) {
                    row.set("id", info.getId());
                }
                row.set("report", info.getReportId());
                row.set("reportdataid", info.getReportDataId());
                row.set("dimensioncombo", info.getDimensionCombo());
                row.set("errorinfo", info.getErrorInfo());
                row.set("repairresult", info.getRepairResult() == null ? null : info.getRepairResult().getNumber());
            }
        }
        return dy;
    }
}
