/*
 * Saves the auxiliary (remark) rows edited on a fixed summary-plan sheet under a data lock, so two
 * users saving the remarks of the same summary plan (or of the reference plan it contains) do not
 * overwrite each other. New rows get a global id and are marked as auxiliary, rows that exist
 * keep their kind (a summed row stays summed); all get the report's ids and are saved through the
 * report data save service.
 */
package kd.tmc.fpm.business.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataWrapper;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.utils.GlobalIdUtil;

public class MutexAuxiliarySaveHelper {

    public static final String LOCK_ENTITY = "fpm_report";

    private final MutexAuxiliarySaveInfo saveInfo;

    private MutexAuxiliarySaveHelper(MutexAuxiliarySaveInfo saveInfo) {
        this.saveInfo = saveInfo;
    }

    public static MutexAuxiliarySaveHelper getInstance(MutexAuxiliarySaveInfo saveInfo) {
        return new MutexAuxiliarySaveHelper(saveInfo);
    }

    /**
     * 固定表附属信息的新增或更新，在数据锁内执行；锁被占用时报错
     */
    public void saveOrUpdateAuxiliaryReportDataForFix(List<ReportDataWrapper> wrappers) {
        if (wrappers == null || wrappers.isEmpty()) {
            return;
        }
        List<String> lockIds = Collections.singletonList(String.valueOf(saveInfo.getId()));
        String group = "auxiliary_" + saveInfo.getInputType().name();
        Map<String, Boolean> lockResult = MutexServiceHelper.batchRequest(lockIds, LOCK_ENTITY, group);
        if (!Boolean.TRUE.equals(lockResult.get(lockIds.get(0)))) {
            throw new KDBizException(ResManager.loadKDString("数据正在被其他用户修改，请稍后再试。", "MutexAuxiliarySaveHelper_0", "tmc-fpm-business"));
        }
        try {
            Report report = saveInfo.getReport();
            List<ReportData> saveList = new ArrayList<>(wrappers.size());
            for (ReportDataWrapper wrapper : wrappers) {
                ReportData reportData = wrapper.getReportData();
                if (reportData == null) {
                    continue;
                }
                if (wrapper.isNewData() || reportData.getId() == null || reportData.getId() == 0L) {
                    reportData.setId(GlobalIdUtil.genGlobalLongId());
                    reportData.setVersion(1);
                    reportData.setAuxiliaryInfo(true);
                }
                reportData.setReportId(report.getId());
                reportData.setSystemId(report.getSystemId());
                if (report.getTemplate() != null) {
                    reportData.setMainTable(report.getTemplate().isMainTable());
                }
                saveList.add(reportData);
            }
            FpmServiceFactory.getBizService(IReportDataSaveService.class).saveReportData(saveList, report.getSystemId());
        } finally {
            MutexServiceHelper.batchRelease(lockIds, LOCK_ENTITY, group);
        }
    }

    /**
     * 保存的数据来源
     */
    public enum InputType {
        /** 汇总表 */
        SUM_PLAN,
        /** 汇总表中包含的参考数据方案 */
        SUM_PLAN_CONTAINS_REFERENCE
    }

    /**
     * 一次保存：锁定的对象 id（汇总表或参考数据方案）、报表及来源
     */
    public static class MutexAuxiliarySaveInfo {

        private final Long id;

        private final Report report;

        private final InputType inputType;

        public MutexAuxiliarySaveInfo(Long id, Report report, InputType inputType) {
            this.id = id;
            this.report = report;
            this.inputType = inputType;
        }

        public Long getId() {
            return id;
        }

        public Report getReport() {
            return report;
        }

        public InputType getInputType() {
            return inputType;
        }
    }
}
