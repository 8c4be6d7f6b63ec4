/*
 * Writes one batch of summary-plan changes to the database through a single IDataSaveService. It
 * first updates amount columns on existing main report-data rows. When a summary report is
 * present, it also inserts and updates summary records, saves source-id entries and saves new
 * report data. saveReportData splits each ReportData into a main and a detail entry row. Only the
 * batch flagged as the end updates the report bill status and the summary record status, so
 * earlier batches change data but leave both statuses as they were.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.DetailEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.MainEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.mvc.service.SumPlanDataService;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class SumPlanDataServiceImpl implements SumPlanDataService {

    private static Log logger = LogFactory.getLog(SumPlanDataServiceImpl.class);

    /**
     * Obtained once per instance from FpmServiceFactory and used for every insert and update
     * below.
     */
    private IDataSaveService dataSaveService;

    public SumPlanDataServiceImpl() {
        this.dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
    }

    @Override
    public void batchSaveSumPlanUpdateInfo(final SumPlanUpdateInfo sumPlanUpdateInfo) {
        // A null update info returns before anything is logged or written.
        if (Objects.isNull(sumPlanUpdateInfo)) {
            return;
        }

        logger.info("开始批量保存更新。。。。");
        // 获取汇总编制表
        final SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
        // A missing summary report is only logged. The amount updates below still run, but every
        // step guarded by the non-null check further down is skipped.
        if (Objects.isNull(sumPlanReport)) {
            logger.info("传入的汇总编制表为空，不能保存数据，只能更新编制数据");
        }
        // 更新编制表主体数据
        final List<ReportData> updateReportDataList = sumPlanUpdateInfo.getUpdateReportDataList();

        logger.info("开始更新需要更新的编制数据：{}条", updateReportDataList.size());
        // The recalculate flag picks which SQL runs. Only the recalculate form also overwrites
        // flockamt and frealamt.
        if(sumPlanUpdateInfo.isRecalculate()){
            // The lambda is called per ReportData and appends bind values in placeholder order:
            // seven amounts, then the entry id for the WHERE clause. Adding or reordering a column
            // needs the matching change here.
            dataSaveService.updateTmcDb("update t_fpm_reportdatamain set fplanamt=? ,freportplanamt=?,forgplanamt=?, fplanreferenceamt=?, fprecalcrealamt = ?, flockamt=?, frealamt=? where fentryid=?;", updateReportDataList, (t, d) -> {
                d.add(t.getPlanAmt());
                d.add(t.getReportPlanAmt());
                d.add(t.getOriginalPlanAmt());
                d.add(t.getPlanReferenceAmt()); // 参考金额
                d.add(t.getPreCalcActAmt());
                d.add(t.getLockAmt());
                d.add(t.getActAmt());
                d.add(t.getId());
            });
        } else {
            // Same update without the lock and actual amounts, so those two columns keep their
            // stored values. Here the id is the sixth parameter.
            dataSaveService.updateTmcDb("update t_fpm_reportdatamain set fplanamt=? ,freportplanamt=?,forgplanamt=?, fplanreferenceamt=?, fprecalcrealamt = ? where fentryid=?;", updateReportDataList, (t, d) -> {
                d.add(t.getPlanAmt());
                d.add(t.getReportPlanAmt());
                d.add(t.getOriginalPlanAmt());
                d.add(t.getPlanReferenceAmt()); // 参考金额
                d.add(t.getPreCalcActAmt());
                d.add(t.getId());
            });
        }

        // 保存汇总表的汇总汇总记录
        if (Objects.nonNull(sumPlanReport)) {
            // New summary-record rows are saved as entries under the summary report's id.
            final List<SumPlanReport.SunReportSumRecord> sunReportSumRecordList = sumPlanUpdateInfo.getSaveReportSumRecordList();
            logger.info("开始保存汇总表的汇总汇总记录：{}", sunReportSumRecordList);
            dataSaveService.saveEntryDataThrow(sunReportSumRecordList, sumPlanReport.getId());
            final List<SumPlanReport.SunReportSumRecord> updateReportSumRecordList = sumPlanUpdateInfo.getUpdateReportSumRecordList();
            logger.info("开始更新汇总表的汇总汇总记录：{}", updateReportSumRecordList);
            // Each existing summary record gets bind values in this order: its status number, the
            // summary report id, then its own child report id.
            dataSaveService.update(IDataSaveService.Constants.SUM_REPORT_SUM_RECORD_STATUS_UPDATE, updateReportSumRecordList, (t, d) -> {
                d.add(t.getSumStatus().getNumber());
                d.add(sumPlanReport.getId());
                d.add(t.getSunReportId());
            });
            // The source-id entry set is copied into a new ArrayList before being saved under the
            // same report id.
            dataSaveService.saveEntryDataThrow(new ArrayList<>(sumPlanUpdateInfo.getSaveSourceIdEntryDataSet()), sumPlanReport.getId());
            // 保存编制表主体数据
            this.saveReportData(sumPlanUpdateInfo, sumPlanReport);
        }

        // Only the batch marked as the end changes the two statuses, after all data writes in this
        // call.
        if (sumPlanUpdateInfo.isEnd()) {
            // 更新汇总编制表状态
            logger.info("最后更新汇总编制表状态。。。");
            // Bind values, in order: report status value, process status value, report id.
            dataSaveService.updateSingle(IDataSaveService.Constants.REPORT_BILL_STATUS_UPDATE, sumPlanReport, (t, d) -> {
                d.add(t.getReportStatus().getVal());
                d.add(t.getProcessStatus().getValue());
                d.add(t.getId());
            });
            // 更新汇总记录状态
            logger.info("最后更新汇总记录状态。。。");
            final SumPlanRecord sumPlanRecord = sumPlanUpdateInfo.getSumPlanRecord();
            // Bind values: the record's report status value, then its id.
            dataSaveService.updateSingle(IDataSaveService.Constants.SUM_RECORD_STATUS_UPDATE, sumPlanRecord, (t, d) -> {
                d.add(t.getReportStatus().getVal());
                d.add(t.getId());
            });
        }
    }

    /**
     * Builds two row lists in parallel from the save list. Each ReportData yields a main entry,
     * which is given the custom dimension sequence map and the report's system id, and a detail
     * entry with the same id. Both lists are saved under the report id, main rows first.
     */
    private void saveReportData(SumPlanUpdateInfo sumPlanUpdateInfo, SumPlanReport sumPlanReport) {
        final List<ReportData> saveReportDataList = sumPlanUpdateInfo.getSaveReportDataList();
        logger.info("开始保存编制数据:{}条", saveReportDataList.size());
        final ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        // Loaded once per call from the report's system id and shared by every main entry built in
        // the loop.
        final Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(sumPlanReport.getSystemId());
        // 构建实体数据对象
        final List<MainEntryReportData> mainEntryReportDataList = new ArrayList<>(saveReportDataList.size());
        final List<DetailEntryReportData> detailEntryReportDataList = new ArrayList<>(saveReportDataList.size());
        for (final ReportData reportData : saveReportDataList) {
            final MainEntryReportData mainEntryReportData = new MainEntryReportData(reportData, customDimSeqMap);
            // Copying the ReportData id onto both entries keeps the main row and the detail row
            // for one cell under the same id.
            mainEntryReportData.setId(reportData.getId());
            mainEntryReportData.setSystemId(sumPlanReport.getSystemId());
            mainEntryReportDataList.add(mainEntryReportData);

            final DetailEntryReportData detailEntryReportData = new DetailEntryReportData(reportData);
            detailEntryReportData.setId(reportData.getId());
            detailEntryReportDataList.add(detailEntryReportData);
        }

        // 保存主体数据
        dataSaveService.saveEntryDataThrow(mainEntryReportDataList, sumPlanReport.getId());
        // Detail rows are saved only after the main rows.
        dataSaveService.saveEntryDataThrow(detailEntryReportDataList, sumPlanReport.getId());
    }
}
