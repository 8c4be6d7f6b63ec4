/*
 * Creates one execution bias analysis bill (entity fpm_execbiasanalys) for each selected report,
 * then flags the source reports. process builds each new bill from the report's fields and saves
 * it. It also records, in the operation result, a pairing of the report billno to the new bill id.
 * afterProcess runs afterwards: it reloads the same reports as fpm_report and sets
 * isexecbiasanalys to "1". getSelector lists the report fields that process reads, so any field
 * newly used there must also be added to the selector to be loaded.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.SourceBillType;

public class ReportPlanExecBiasAnalysService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(ReportPlanExecBiasAnalysService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("bodysys");
        selector.add("reportorg");
        selector.add("templatebak");
        selector.add("reportperiod");
        selector.add("exratetable");
        selector.add("exchangeratedate");
        selector.add("declarestartdate");
        selector.add("declaredeadline");
        selector.add("name");
        selector.add("planstatus");
        return selector;
    }

    public void process(DynamicObject[] dynamicObjects) throws KDException {
        logger.info("开始生成执行偏差分析单据");
        Map<Object, String> billNos = getOperationResult().getBillNos();
        // Cleared first so the map holds only this run's pairs, keyed by source report billno with
        // the new bill id as the value.
        billNos.clear();
        for (DynamicObject report : dynamicObjects) {
            DynamicObject newDO = TmcDataServiceHelper.newDynamicObject("fpm_execbiasanalys");
            newDO.set("bodysys", report.get("bodysys"));
            newDO.set("reportorg", report.get("reportorg"));
            DynamicObject templateBak = report.getDynamicObject("templatebak");
            DynamicObject reportPeriod = report.getDynamicObject("reportperiod");
            // Report type comes from the period's reporttype reference, so every report must have
            // reportperiod set.
            newDO.set("reporttype", reportPeriod.getLong(String.join(".", "reporttype", "id")));
            newDO.set("reportperiod", report.get("reportperiod"));
            newDO.set("sourcebilltype", SourceBillType.REPORT.getValue());
            newDO.set("sourcebill", report.getPkValue());
            newDO.set("exratetable", report.get("exratetable"));
            newDO.set("exchangeratedate", report.get("exchangeratedate"));
            newDO.set("amountunit", templateBak.get("amountunit"));
            newDO.set("declarestartdate", report.get("declarestartdate"));
            newDO.set("declaredeadline", report.get("declaredeadline"));
            newDO.set("name", report.get("name"));
            newDO.set("source", "1");
            newDO.set("planstatus", report.get("planstatus"));
            // The number is generated after the other fields are set because newDO itself is
            // passed to the code rule, which can therefore read those values.
            newDO.set("billno", CodeRuleHelper.generateNumber("fpm_execbiasanalys", newDO, null, ""));
            newDO.set("billstatus", ReportProcessStatus.SAVE.getValue());
            newDO.set("creator", RequestContext.get().getCurrUserId());
            // Bills are saved one at a time, and the id is read back from the saved copy returned
            // in the array.
            DynamicObject[] execBiasAnalysDO = (DynamicObject[]) TmcDataServiceHelper.save(new DynamicObject[]{newDO});
            billNos.put(report.getString("billno"), execBiasAnalysDO[0].getString("id"));
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dynamicObjects) throws KDException {
        // Only primary keys are taken, and the reports are reloaded by key with the full
        // fpm_report entity type before the flag is written.
        List<Object> reportIds = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(reportIds)) {
            DynamicObject[] reportBills = TmcDataServiceHelper.load(reportIds.toArray(),
                    MetadataServiceHelper.getDataEntityType("fpm_report"));
            // Every reloaded report gets the flag "1", and all of them are then written in one
            // batch save.
            Arrays.stream(reportBills).forEach(bill -> bill.set("isexecbiasanalys", "1"));
            TmcDataServiceHelper.save(reportBills);
        }
    }
}
