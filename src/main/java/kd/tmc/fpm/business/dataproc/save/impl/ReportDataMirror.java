/*
 * Keeps the SQL tables of reports in step with the stored reports. The product changes report
 * statuses and data amounts with plain SQL on t_fpm_report and t_fpm_reportdatamain, so a saved
 * report writes its status row and the amount rows of its data there too, and a loaded report
 * takes its statuses and amounts from those rows where they exist, since SQL writes come last.
 * Summary records of summary reports are mirrored in t_fpm_sumrecordentry the same way.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public class ReportDataMirror {

    private static final String MERGE_REPORT = "merge into t_fpm_report (fid, fbillstatus, fplanstatus, fzeroreport) key (fid) values (?, ?, ?, ?)";
    private static final String MERGE_MAIN = "merge into t_fpm_reportdatamain (fid, fentryid, fplanamt, freportplanamt, forgplanamt,"
            + " fplanreferenceamt, fprecalcrealamt, flockamt, frealamt, feffectflag) key (fentryid) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String DELETE_MAIN = "delete from t_fpm_reportdatamain where fentryid = ?";
    private static final String MERGE_SUM_PLAN = "merge into t_fpm_reportplansum (fid, fbillstatus, fplanstatus) key (fid) values (?, ?, ?)";
    private static final String MERGE_SUM_RECORD = "merge into t_fpm_sumrecordentry (fid, fentryid, fsunreportid, fsumstatus) key (fentryid) values (?, ?, ?, ?)";

    private ReportDataMirror() {
    }

    /** Writes the status rows of the given fpm_report objects. */
    public static void mirrorReports(Collection<DynamicObject> reportPos) {
        List<Object[]> params = reportPos.stream()
                .map(po -> new Object[]{po.getLong("id"), po.getString("billstatus"), po.getString("planstatus"),
                        po.getBoolean("zeroreport") ? "1" : "0"})
                .collect(Collectors.toList());
        if (!params.isEmpty()) {
            DB.executeBatch(DBRouteConst.TMC, MERGE_REPORT, params);
        }
    }

    /** Writes the status rows of summary plan records (fpm_reportplansum objects). */
    public static void mirrorSumPlanRecords(Collection<DynamicObject> recordPos) {
        List<Object[]> params = recordPos.stream()
                .map(po -> new Object[]{po.getLong("id"), po.getString("billstatus"), po.getString("planstatus")})
                .collect(Collectors.toList());
        if (!params.isEmpty()) {
            DB.executeBatch(DBRouteConst.TMC, MERGE_SUM_PLAN, params);
        }
    }

    /** The plan status and bill status ({fplanstatus, fbillstatus}) of summary plan records as their SQL rows hold them. */
    public static Map<Long, String[]> loadSumPlanStatus(Collection<Long> recordIds) {
        Map<Long, String[]> result = new HashMap<>(8);
        forEachRow("select fid, fplanstatus, fbillstatus from t_fpm_reportplansum where fid in", recordIds,
                rs -> result.put(rs.getLong(1), new String[]{rs.getString(2), rs.getString(3)}));
        return result;
    }

    /** Writes the amount rows of main data rows (maindimentry rows) of a report. */
    public static void mirrorMainRows(Long reportId, Collection<DynamicObject> mainRows) {
        List<Object[]> params = mainRows.stream()
                .map(row -> new Object[]{reportId, row.getLong("id"), row.getBigDecimal("planamt"), row.getBigDecimal("reportplanamt"),
                        row.getBigDecimal("orgplanamt"), row.getBigDecimal("planreferenceamt"), row.getBigDecimal("precalcrealamt"),
                        row.getBigDecimal("lockamt"), row.getBigDecimal("realamt"), row.getBoolean("effectflag") ? "1" : "0"})
                .collect(Collectors.toList());
        if (!params.isEmpty()) {
            DB.executeBatch(DBRouteConst.TMC, MERGE_MAIN, params);
        }
    }

    public static void deleteMainRows(Collection<Long> entryIds) {
        if (EmptyUtil.isNoEmpty(entryIds)) {
            DB.executeBatch(DBRouteConst.TMC, DELETE_MAIN, entryIds.stream().map(id -> new Object[]{id}).collect(Collectors.toList()));
        }
    }

    public static void mirrorSumRecords(Long reportId, Collection<DynamicObject> rows) {
        List<Object[]> params = rows.stream()
                .map(row -> new Object[]{reportId, row.getLong("id"), row.getLong("sunreport.id"), row.getString("sumstatus")})
                .collect(Collectors.toList());
        if (!params.isEmpty()) {
            DB.executeBatch(DBRouteConst.TMC, MERGE_SUM_RECORD, params);
        }
    }

    /** The summary status of each summary record row (by row id) of the reports. */
    public static Map<Long, String> loadSumStatus(Collection<Long> reportIds) {
        Map<Long, String> result = new HashMap<>(8);
        forEachRow("select fentryid, fsumstatus from t_fpm_sumrecordentry where fid in", reportIds,
                rs -> result.put(rs.getLong(1), rs.getString(2)));
        return result;
    }

    /** Takes bill status, plan status and zero flag from the status rows of the reports. */
    public static void overlayReports(Collection<? extends Report> reports) {
        Map<Long, Report> byId = reports.stream().filter(r -> r.getId() != null)
                .collect(Collectors.toMap(Report::getId, r -> r, (a, b) -> a));
        forEachRow("select fid, fbillstatus, fplanstatus, fzeroreport from t_fpm_report where fid in", byId.keySet(), rs -> {
            Report report = byId.get(rs.getLong(1));
            ReportProcessStatus processStatus = ITypeEnum.getByNumber(rs.getString(2), ReportProcessStatus.class);
            ReportStatus reportStatus = ITypeEnum.getByNumber(rs.getString(3), ReportStatus.class);
            if (processStatus != null) {
                report.setProcessStatus(processStatus);
            }
            if (reportStatus != null) {
                report.setReportStatus(reportStatus);
            }
            if (rs.getString(4) != null) {
                report.setZeroReport("1".equals(rs.getString(4)));
            }
        });
    }

    /** Takes the amounts and the effect flag from the amount rows of the data rows. */
    public static void overlayReportData(Collection<? extends ReportData> dataList) {
        Map<Long, ReportData> byId = new HashMap<>(dataList.size());
        dataList.stream().filter(d -> d.getId() != null).forEach(d -> byId.put(d.getId(), d));
        forEachRow("select fentryid, fplanamt, freportplanamt, forgplanamt, fplanreferenceamt, fprecalcrealamt, flockamt, frealamt,"
                + " feffectflag from t_fpm_reportdatamain where fentryid in", byId.keySet(), rs -> {
            ReportData data = byId.get(rs.getLong(1));
            data.setPlanAmt(amount(rs.getBigDecimal(2)));
            data.setReportPlanAmt(amount(rs.getBigDecimal(3)));
            data.setOriginalPlanAmt(amount(rs.getBigDecimal(4)));
            data.setPlanReferenceAmt(amount(rs.getBigDecimal(5)));
            data.setPreCalcActAmt(amount(rs.getBigDecimal(6)));
            data.setLockAmt(amount(rs.getBigDecimal(7)));
            data.setActAmt(amount(rs.getBigDecimal(8)));
            if (rs.getString(9) != null) {
                data.setEffectFlag("1".equals(rs.getString(9)));
            }
        });
    }

    private static BigDecimal amount(BigDecimal value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal stripped = value.stripTrailingZeros();
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }

    private interface RowReader {
        void read(ResultSet rs) throws Exception;
    }

    /** Runs "sql (?, ?, ...)" for the ids, 500 at a time, and hands each row to the reader. */
    private static void forEachRow(String sqlPrefix, Collection<Long> ids, RowReader reader) {
        List<Long> idList = ids == null ? Collections.emptyList()
                : ids.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
        for (int from = 0; from < idList.size(); from += 500) {
            List<Long> part = new ArrayList<>(idList.subList(from, Math.min(from + 500, idList.size())));
            String marks = part.stream().map(id -> "?").collect(Collectors.joining(", "));
            DB.query(DBRouteConst.TMC, sqlPrefix + " (" + marks + ")", part.toArray(), rs -> {
                while (rs.next()) {
                    reader.read(rs);
                }
                return null;
            });
        }
    }
}
