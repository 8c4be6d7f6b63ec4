/*
 * Creates one execution bias analysis bill for each summary report passed in, copying its system,
 * org, period, exchange rate, declaration and name fields, and taking the amount unit from the
 * template backup of its first original report. Each new bill gets a number from the code rule and
 * is saved at once, and its id is recorded in the operation result under the source bill number.
 * afterProcess then loads the same ids as summary plan records and flags them as analysed.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.SourceBillType;

/**
 * 为汇总报表生成执行偏差分析单据
 */
public class ReportSumExecBiasAnalysService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(ReportSumExecBiasAnalysService.class);
    /**
     * Selects the header fields copied onto the new bill; reportperiod is read as an object so
     * that its report type can be taken.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("bodysys");
        selector.add("reportorg");
        selector.add("originalreportids");
        selector.add("reportperiod");
        selector.add("exratetable");
        selector.add("exchangeratedate");
        selector.add("declarestartdate");
        selector.add("declaredeadline");
        selector.add("name");
        selector.add("planstatus");
        return selector;

    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        logger.info("汇总编制开始生成执行偏差分析单据");
        // 返回结果
        Map<Object, String> billNos = getOperationResult().getBillNos();
        // 清空billNos
        billNos.clear();

        // The result map was cleared first, so after the loop it holds only pairs from this run,
        // each mapping a source bill number to a new bill id.
        for (DynamicObject sumReport : dynamicObjects) {
            DynamicObject newDO = TmcDataServiceHelper.newDynamicObject("fpm_execbiasanalys");
            newDO.set("bodysys", sumReport.get("bodysys"));

            // 汇总编制的汇总组织
            newDO.set("reportorg", sumReport.get("reportorg"));

            // 汇总的原始报表
            String originalreportids = sumReport.getString("originalreportids");

            // originalreportids holds comma-separated ids; only the first is used, and it must
            // parse as a long.
            String[] reportIds = originalreportids.split(",");
            // The template backup of that original report supplies the amount unit set further
            // down.
            DynamicObject report = TmcDataServiceHelper.loadSingle("fpm_report", "templatebak", new QFilter[]{new QFilter("id", "=", Long.parseLong(reportIds[0]))});
            DynamicObject templateBak = report.getDynamicObject("templatebak");

            DynamicObject reportPeriod = sumReport.getDynamicObject("reportperiod");
            
            // The report type is read from the period object, not from the summary report.
            newDO.set("reporttype", reportPeriod.getLong(String.join(".", "reporttype", "id"))); 
            newDO.set("reportperiod", sumReport.get("reportperiod"));

            newDO.set("sourcebilltype", SourceBillType.SUMPLAN.getValue());
            newDO.set("sourcebill", sumReport.getPkValue());
            newDO.set("exratetable", sumReport.get("exratetable"));
            newDO.set("exchangeratedate", sumReport.get("exchangeratedate"));

            newDO.set("amountunit", templateBak.get("amountunit"));

            newDO.set("declarestartdate", sumReport.get("declarestartdate"));
            newDO.set("declaredeadline", sumReport.get("declaredeadline"));
            newDO.set("name", sumReport.get("name"));
            newDO.set("source", "1");
            newDO.set("planstatus", sumReport.get("planstatus"));
            // The filled object is passed to the code rule, so the number is generated only after
            // the other fields are set.
            newDO.set("billno",  CodeRuleHelper.generateNumber("fpm_execbiasanalys", newDO,null,""));
            newDO.set("billstatus", ReportProcessStatus.SAVE.getValue());

            newDO.set("creator", RequestContext.get().getCurrUserId());

            // Each bill is saved on its own inside the loop, and the returned array is cast back
            // so the generated id can be read.
            Object[] result = TmcDataServiceHelper.save(new DynamicObject[]{newDO});
            DynamicObject[] execBiasAnalysDO = (DynamicObject[])result;
            billNos.put(sumReport.getString("billno"), execBiasAnalysDO[0].getString("id"));
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dynamicObjects) throws KDException {
        // The primary keys of the processed entities are reused to load fpm_reportplansum records,
        // so the two share ids.
        List<Object> reportIds = Arrays.stream(dynamicObjects).map(c -> c.getPkValue()).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(reportIds)) {
            DynamicObject[] reportBills = TmcDataServiceHelper.load(reportIds.toArray(), MetadataServiceHelper.getDataEntityType("fpm_reportplansum"));
            // Every loaded record is flagged as analysed, and all of them are saved in one call.
            Arrays.stream(reportBills).forEach(c -> c.set("isexecbiasanalys", "1"));
            TmcDataServiceHelper.save(reportBills);
        }
    }
}
