/*
 * Accumulates the changes a plan summary pass produces so they can be persisted together: new and
 * changed report data, new and changed summary report records, source id entry data to save, and
 * the end and recalculate flags. Report data additions are deduplicated through one shared id set,
 * so an id is queued at most once across the save and update lists. New report data is also
 * appended to the held summary report's own data list, keeping the in-memory report in step with
 * what will be saved.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport.SunReportSumRecord;

/**
 * 汇总后更新信息，包括：需修改的数据、需新增预算数据、需新增汇总报告记录、需更新汇总报告记录
 */
public class SumPlanUpdateInfo {

    /**
     * 汇总档案
     */
    private SumPlanRecord sumPlanRecord;

    /**
     * 汇总报告
     */
    private SumPlanReport sumPlanReport;

    /**
     * 需要保存的预算数据列表
     */
    private List<ReportData> saveReportDataList = new ArrayList<>(128);

    /**
     * 需要修改的预算数据列表
     */
    private List<ReportData> updateReportDataList = new ArrayList<>(128);

    /**
     * 需要保存的汇总报告记录列表
     */
    private List<SunReportSumRecord> saveReportSumRecordList = new ArrayList<>(8);

    /**
     * 需要修改的汇总报告记录列表
     */
    private List<SunReportSumRecord> updateReportSumRecordList = new ArrayList<>(8);

    /**
     * 需要保存的来源ID分录数据
     */
    private Set<SourceIdEntryData> saveSourceIdEntryDataSet;

    /**
     * 记录更新的预算数据，便于查找预算数据是否存在
     */
    private Set<Long> updatedReportDataIds = new HashSet<>(256);

    /**
     * 是否结束处理
     */
    private boolean end;

    /**
     * 重新计算
     */
    private boolean recalculate;

    /**
     * Only the source id entry set is created here, since the other collections are initialised
     * where declared; sumPlanReport stays null, so addSaveReportData must not be called until it
     * is set.
     */
    public SumPlanUpdateInfo() {
        saveSourceIdEntryDataSet = new HashSet<>(256);
    }

    public SumPlanUpdateInfo(SumPlanReport sumPlanReport) {
        this();
        this.sumPlanReport = sumPlanReport;
    }

    /**
     * Uses the record's first report as the working report; an empty report list makes get(0)
     * throw IndexOutOfBoundsException.
     */
    public SumPlanUpdateInfo(SumPlanRecord sumPlanRecord) {
        this(sumPlanRecord.getSumPlanReportList().get(0));
        this.sumPlanRecord = sumPlanRecord;
    }

    public SumPlanRecord getSumPlanRecord() {
        return sumPlanRecord;
    }

    public void setSumPlanRecord(SumPlanRecord sumPlanRecord) {
        this.sumPlanRecord = sumPlanRecord;
    }

    public SumPlanReport getSumPlanReport() {
        return sumPlanReport;
    }

    public void setSumPlanReport(SumPlanReport sumPlanReport) {
        this.sumPlanReport = sumPlanReport;
    }

    public List<ReportData> getSaveReportDataList() {
        return saveReportDataList;
    }

    /**
     * Replacing the list leaves updatedReportDataIds untouched, so ids added earlier still block
     * both add methods and still count in isExists.
     */
    public void setSaveReportDataList(List<ReportData> saveReportDataList) {
        this.saveReportDataList = saveReportDataList;
    }

    public void addSaveReportData(ReportData saveReportData) {
        // Set.add returns false for an id already recorded by either add method, e.g. an id first
        // queued as an update is silently skipped here.
        if (!updatedReportDataIds.add(saveReportData.getId())) {
            return;
        }
        // Reached only for new ids, so the report never receives the same record twice through
        // this path.
        sumPlanReport.getReportDataList().add(saveReportData);
        this.saveReportDataList.add(saveReportData);
    }

    public List<ReportData> getUpdateReportDataList() {
        return updateReportDataList;
    }

    public void setUpdateReportDataList(List<ReportData> updateReportDataList) {
        this.updateReportDataList = updateReportDataList;
    }

    public void addUpdateReportData(ReportData updateReportData) {
        // 若已包含，则不重复添加
        if (!updatedReportDataIds.add(updateReportData.getId())) {
            return;
        }
        this.updateReportDataList.add(updateReportData);
    }

    public List<SunReportSumRecord> getSaveReportSumRecordList() {
        return saveReportSumRecordList;
    }

    public void setSaveReportSumRecordList(List<SunReportSumRecord> saveReportSumRecordList) {
        this.saveReportSumRecordList = saveReportSumRecordList;
    }

    /**
     * No duplicate check here, unlike report data, so adding the same record twice queues it
     * twice.
     */
    public void addSaveReportSumRecord(SunReportSumRecord saveReportSumRecord) {
        this.saveReportSumRecordList.add(saveReportSumRecord);
    }

    public List<SunReportSumRecord> getUpdateReportSumRecordList() {
        return updateReportSumRecordList;
    }

    public void setUpdateReportSumRecordList(List<SunReportSumRecord> updateReportSumRecordList) {
        this.updateReportSumRecordList = updateReportSumRecordList;
    }

    public void addUpdateReportSumRecord(SunReportSumRecord updateReportSumRecord) {
        this.updateReportSumRecordList.add(updateReportSumRecord);
    }

    /**
     * Returns the live set, so changes made through it affect deduplication.
     */
    public Set<Long> getUpdatedReportDataIds() {
        return updatedReportDataIds;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    /**
     * True for ids queued by either addSaveReportData or addUpdateReportData, not only updates.
     */
    public boolean isExists(Long reportDataId) {
        return this.updatedReportDataIds.contains(reportDataId);
    }

    /**
     * Duplicates are dropped according to SourceIdEntryData's equals and hashCode.
     */
    public void addSaveSourceIdEntryData(SourceIdEntryData sourceIdEntryData) {
        this.saveSourceIdEntryDataSet.add(sourceIdEntryData);
    }

    public Set<SourceIdEntryData> getSaveSourceIdEntryDataSet() {
        return saveSourceIdEntryDataSet;
    }

    public boolean isRecalculate() {
        return recalculate;
    }

    public void setRecalculate(boolean recalculate) {
        this.recalculate = recalculate;
    }
}
