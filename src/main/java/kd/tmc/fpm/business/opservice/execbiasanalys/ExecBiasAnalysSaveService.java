/*
 * Marks the source documents of saved bias analyses as analysed. process does nothing. In
 * afterProcess the source bill ids are split by source bill type into report ids and summary plan
 * ids. Each non-empty group is loaded in full as fpm_report or fpm_reportplansum, isexecbiasanalys
 * is set to "1" on every loaded bill, and the bills are saved back. Bills whose source type is
 * neither REPORT nor SUMPLAN are skipped.
 */
package kd.tmc.fpm.business.opservice.execbiasanalys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.SourceBillType;

/**
 * @描述 执行偏差分析保存service
 */
public class ExecBiasAnalysSaveService extends AbstractTmcBizOppService {

    /**
     * 日志对象
     */
    private static Log logger = LogFactory.getLog(ExecBiasAnalysSaveService.class);

    /**
     * afterProcess reads both sourcebilltype and sourcebill.id, so both must be selected or the
     * type check and the id lookup have no data.
     */
    @Override
    public List<String> getSelector() {
        // 获取基础字段
        List<String> selector = super.getSelector();
        // 源单类型
        selector.add("sourcebilltype");
        // 源单字段
        selector.add("sourcebill");

        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // Example: three bills of types REPORT, SUMPLAN and REPORT give two report ids and one
        // summary plan id, so two loads and two saves follow.
        List<Long> reportIds = new ArrayList<>(2);
        List<Long> sumPlanIds = new ArrayList<>(2);

        for (DynamicObject bill : dataEntities) {
            if (SourceBillType.REPORT.getValue().equals(bill.getString("sourcebilltype"))) {
                reportIds.add(bill.getLong(String.join(".", "sourcebill", "id")));
            }
            if (SourceBillType.SUMPLAN.getValue().equals(bill.getString("sourcebilltype"))) {
                sumPlanIds.add(bill.getLong(String.join(".", "sourcebill", "id")));
            }
        }

        // Skipped when no bill points to a report, so an empty load or save is never issued. The
        // summary plan branch below follows the same rule.
        if (EmptyUtil.isNoEmpty(reportIds)) {
            DynamicObject[] reportBills = TmcDataServiceHelper.load(reportIds.toArray(), MetadataServiceHelper.getDataEntityType("fpm_report"));
            Arrays.stream(reportBills).forEach(c -> c.set("isexecbiasanalys", "1"));
            TmcDataServiceHelper.save(reportBills);
        }

        if (EmptyUtil.isNoEmpty(sumPlanIds)) {
            DynamicObject[] sumPlanBills = TmcDataServiceHelper.load(sumPlanIds.toArray(), MetadataServiceHelper.getDataEntityType("fpm_reportplansum"));
            Arrays.stream(sumPlanBills).forEach(c -> c.set("isexecbiasanalys", "1"));
            TmcDataServiceHelper.save(sumPlanBills);
        }
    }


}
