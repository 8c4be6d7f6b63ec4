/*
 * Column-update SQL for the t_fpm_reportdatamain table, used as prepared statements. Every
 * statement matches rows by fentryid. The placeholders must be bound in the order the columns
 * appear in the text.
 */
package kd.tmc.fpm.business.dataproc.save.sqlconstants;

public class FpmSqlConstants {

    /**
     * Binds forgplanamt, then fprecalcrealamt, then fentryid.
     */
    public static final String REPORT_UPDATE_ORGPLAN_PREACTAMT_AMT = "update t_fpm_reportdatamain set forgplanamt=?, fprecalcrealamt = ? where fentryid=?";
    /**
     * Matches on both fid and fentryid, so the caller binds three values: the amount, the fid and
     * the fentryid.
     */
    public static final String PLANCHANGE_UPDATEPREACTAMT = "update t_fpm_reportdatamain set fprecalcrealamt = ? where fid = ?  and fentryid = ?;";
    public static final String PLANCHANGE_UPDATE_PLANAMT_ACTAMT_PREACTAMT = "update t_fpm_reportdatamain set fplanamt=?, frealamt=?, fprecalcrealamt = ? where fentryid=?;";

    public static final String SUMPLAN_UPDATEAMT = "update t_fpm_reportdatamain set fplanamt=? ,freportplanamt=?,forgplanamt=?, fplanreferenceamt=?, fprecalcrealamt = ? where fentryid=?;";
    /**
     * Same as SUMPLAN_UPDATEAMT plus flockamt and frealamt, so it takes eight parameters with
     * fentryid last.
     */
    public static final String SUMPLAN_RECALCULATE_UPDATEAMT = "update t_fpm_reportdatamain set fplanamt=? ,freportplanamt=?,forgplanamt=?, fplanreferenceamt=?, fprecalcrealamt = ?, flockamt=?, frealamt=? where fentryid=?;";

}
