/*
 * Low-level writes of report data: parameterised SQL run once per element (the binder adds the
 * element's values to the parameter list in placeholder order), and entry rows saved under a
 * report.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

public interface IDataSaveService {

    /** Runs the SQL once per element on the treasury database. */
    <T> int[] updateTmcDb(String sql, List<T> dataList, BiConsumer<T, List<Object>> paramBinder);

    /** Same as updateTmcDb. */
    <T> int[] update(String sql, List<T> dataList, BiConsumer<T, List<Object>> paramBinder);

    <T> int updateSingle(String sql, T data, BiConsumer<T, List<Object>> paramBinder);

    /** Runs the SQL once per element and throws when a statement changed no row. */
    <T> int[] updateAndCheckResult(Supplier<String> sqlSupplier, List<T> dataList, BiConsumer<T, List<Object>> paramBinder);

    /**
     * Saves entry rows under the report: main data rows, detail data rows, source bill rows and
     * summary records, each to its own entry. A row whose id is stored already is replaced.
     * Throws when a row type has no entry.
     */
    void saveEntryDataThrow(List<?> entryDataList, Long reportId);

    /** SQL statements of the summary plan writes. */
    interface Constants {
        /** Binds the summary status number, the summary report id and the child report id. */
        String SUM_REPORT_SUM_RECORD_STATUS_UPDATE = "update t_fpm_sumrecordentry set fsumstatus = ? where fid = ? and fsunreportid = ?";
        /** Binds the plan status, the bill status and the report id. */
        String REPORT_BILL_STATUS_UPDATE = "update t_fpm_report set fplanstatus = ?, fbillstatus = ? where fid = ?";
        /** Binds the plan status and the summary record id. */
        String SUM_RECORD_STATUS_UPDATE = "update t_fpm_reportplansum set fplanstatus = ? where fid = ?";
    }
}
