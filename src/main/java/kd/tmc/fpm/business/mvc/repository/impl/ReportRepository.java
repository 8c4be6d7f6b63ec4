/*
 * Repository for the fpm_report entity: it reads reports by id or by filter and saves, updates and
 * runs workflow operations on them. Single and batch loads go through ReportNewRepository, which
 * builds Report domain objects. Lookups that only need ids or a few fields query fpm_report
 * directly with QFilter conditions. Parent and sub reports are linked by sharing the same report
 * org and report period. A sub report's parenttemplate matches the parent's template, and the
 * static helpers at the end do the same matching in batch on DynamicObject rows. Writes either use
 * the converter plus a save operation, or save the loaded objects directly.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.ReportUniqueCondition;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.converter.ReportPoConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportUpdateDTO;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class ReportRepository implements IReportRepository {

    /**
     * Tells, for each condition, whether a matching fpm_report row already exists; the
     * LinkedHashMap keeps the results in the same order as conditionList.
     */
    @Override
    public Map<ReportUniqueCondition,Boolean> loadReportGenInfo(List<ReportUniqueCondition> conditionList){
        Map<ReportUniqueCondition,Boolean> result = new LinkedHashMap<>();
        DynamicObjectCollection findBdDataList = new DynamicObjectCollection();
        // Only the key fields are selected, because the rows are used just to build the lookup
        // keys below.
        String selectFields = String.join(",", "id","reportorg.id","template.id", "reportperiod.id", "parenttemplate.id");
        // 切割集合   查询条目上限为1000
        List<List<ReportUniqueCondition>> splitList = ListUtils.splitList(conditionList, 1000L);
        // 分组查询
        for (List<ReportUniqueCondition> conditions : splitList){
            //查表单数据
            Set<Object> orgIdList = new HashSet<>(16);
            Set<Object> tplIdList = new HashSet<>(16);
            Set<Object> periodIdList = new HashSet<>(16);
            conditions.forEach(item -> {
                orgIdList.add(item.getReportOrgId());
                tplIdList.add(item.getTemplateId());
                periodIdList.add(item.getReportPeriodId());
            });
            // Each chunk filters with three independent IN lists, so a row can match an org from
            // one condition and a template from another; the exact per-condition check happens
            // later through the string keys.
            QFilter qFilter = new QFilter("reportorg.id","in",orgIdList).and("template.id","in",tplIdList).and("reportperiod.id","in",periodIdList);
            DynamicObjectCollection findBdDataArr = QueryServiceHelper.query("fpm_report", selectFields,
                    qFilter.toArray());
            findBdDataList.addAll(findBdDataArr);
        }
        //表单数据按组织、期间、模板分组
        Map<String, List<DynamicObject>> groupDataMap = findBdDataList.stream().collect(
                Collectors.groupingBy(item -> {
                    // A row without a parent template reads parenttemplate.id as 0 and keeps the
                    // three-part key; a row with one gets a fourth part. Example: org 1, period 2,
                    // template 3, no parent gives "1#2#3".
                    String key1 = String.join("#", item.getString("reportorg.id"), item.getString("reportperiod.id"),item.getString("template.id"));
                    if (item.getLong("parenttemplate.id") > 0){
                        key1 = String.join("#", key1, item.getString("parenttemplate.id"));
                    }
                    return key1;
                }));
        //数据完整性校验
        for (ReportUniqueCondition reportUniqueCondition : conditionList){
            // The lookup key is org#period#template, followed by the parent template id if set.
            // Example: org 1, period 2, template 3, no parent
            // gives "1#2#3", which matches the row key above. A sub table's condition also counts
            // as existing when its main table's report (org#period#parent template) exists.
            String key = String.join("#", reportUniqueCondition.getReportOrgId().toString(),reportUniqueCondition.getReportPeriodId().toString());
            String mainKey = null;
            if (reportUniqueCondition.getParentTemplateId() != null){
                mainKey = String.join("#", key ,reportUniqueCondition.getParentTemplateId().toString());
                key = String.join("#", key ,reportUniqueCondition.getTemplateId().toString(), reportUniqueCondition.getParentTemplateId().toString());
            }else {
                key = String.join("#", key ,reportUniqueCondition.getTemplateId().toString());
            }
            // Every input condition gets an entry, set to false when no grouped row has its key;
            // duplicate conditions collapse to one map entry.
            result.put(reportUniqueCondition,groupDataMap.get(key)!=null || groupDataMap.get(mainKey)!=null);
        }
        return result;
    }

    @Override
    public ReportPrepare loadReportPrepare(Long prepareId){
        DynamicObject reportPrepare = TmcDataServiceHelper.loadSingle(
                prepareId, EntityMetadataCache.getDataEntityType("fpm_reportpreparation"));
        return ReportPoConverter.convertToReportPrepare(reportPrepare);
    }

    /**
     * Returns an empty new Report instead of null when the id is not found, so callers must check
     * the id rather than check for null.
     */
    @Override
    public Report loadReport(long reportId) {
        List<Report> reports = ReportNewRepository.loadReport(Collections.singleton(reportId));
        return EmptyUtil.isNoEmpty(reports) ? reports.get(0) : new Report();
    }


    /**
     * Only the id of the passed object is used; the report is reloaded in full instead of being
     * converted from the given object.
     */
    @Override
    public Report loadReportInfo(DynamicObject reportDy) {
        List<Report> reports = ReportNewRepository.loadReport(Collections.singleton(reportDy.getLong("id")));
        return EmptyUtil.isNoEmpty(reports) ? reports.get(0) : new Report();
    }

    @Override
    public Report loadReportWithAllDimension(long reportId) {
        List<Report> reports = ReportNewRepository.loadReportWithAllDimension(Collections.singleton(reportId));
        return EmptyUtil.isNoEmpty(reports) ? reports.get(0) : new Report();
    }

    /**
    * 根据Id批量获取表单数据，包含完整维度
    **/
    @Override
    public List<Report> loadReportWithAllDimension(Set<Long> reportIdS) {
        return ReportNewRepository.loadReportWithAllDimension(reportIdS);
    }

    @Override
    public List<Report> loadReportWithAllDimensionByParam(ReportQDTO qDto) {
        // The DTO must not be null; its filters select the ids, and an empty filter set selects
        // every report before they are loaded with all dimensions.
        FpmAssertUtil.isNotNull(qDto, "param is null");
        Set<Long> idSet = this.loadReportIdsByParam(qDto);
        return this.loadReportWithAllDimension(idSet);
    }

    /**
    * 根据Id批量获取表单数据，不含维度
    **/
    @Override
    public List<Report> loadReport(Set<Long> reportIdS) {
        return ReportNewRepository.loadReport(reportIdS);
    }

    /**
     * 加载表单编号
     * @param reportIdS
     * @return
     */
    @Override
    public Map<Long, String> loadReportNumber(Set<Long> reportIdS) {
        DynamicObjectCollection load = QueryServiceHelper.query("fpm_report", String.join(",","id","billno"),
                new QFilter[]{new QFilter("id", "in", reportIdS)});
        Map<Long, String> result = new HashMap<>(32);
        for (DynamicObject reportDy : load) {
            result.put(reportDy.getLong("id"), reportDy.getString("billno"));
        }
        return result;
    }

    @Override
    public Map<Long, Long> loadReportSystemId(Collection<Long> reportIdS) {
        // An empty or null input returns an immutable empty map without hitting the database.
        if (EmptyUtil.isEmpty(reportIdS)) {
            return Collections.emptyMap();
        }
        // Builds the path "bodysys.id", which is both the selected field and the column read from
        // each row.
        String systemIdProp = String.join(".","bodysys","id");
        DynamicObjectCollection load = QueryServiceHelper.query("fpm_report", String.join(",","id",systemIdProp),
                new QFilter[]{new QFilter("id", "in", reportIdS)});
        Map<Long, Long> result = new HashMap<>(reportIdS.size());
        for (DynamicObject reportDy : load) {
            result.put(reportDy.getLong("id"), reportDy.getLong(systemIdProp));
        }
        return result;
    }

    @Override
    public List<Report> loadSimpleReport(Set<Long> reportIdS, ReportNeedPropDTO needProp) {
        return ReportNewRepository.loadSimpleReport(reportIdS, needProp);
    }

    /**
     * A fresh ReportNeedPropDTO is filled by the callback; a null callback leaves the DTO's
     * default flags.
     */
    @Override
    public List<Report> loadSimpleReport(Set<Long> reportIdS,Consumer<ReportNeedPropDTO> needProp) {
        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        if (Objects.nonNull(needProp)) {
            needProp.accept(reportNeedPropDTO);
        }
        return this.loadSimpleReport(reportIdS, reportNeedPropDTO);
    }

    @Override
    public List<Report> loadSimpleReport(ReportQDTO reportQDTO, Consumer<ReportNeedPropDTO> needProp) {
        // Uses queryReportIdSet, which also supports report org id lists and template type, and
        // returns an empty list without loading when no id matches.
        Set<Long> reportIdSet = this.queryReportIdSet(reportQDTO);
        if (EmptyUtil.isEmpty(reportIdSet)){
            return new ArrayList<>(0);
        }
        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        if (Objects.nonNull(needProp)) {
            needProp.accept(reportNeedPropDTO);
        }
        return this.loadSimpleReport(reportIdSet, reportNeedPropDTO);
    }


    @Override
    public Report saveReport(Report report, boolean isSplit) {
        return null;
    }

    /**
     * 保存表单数据
     * @param report
     */
    @Override
    public Report saveReport(Report report) {
        // An existing id reloads the stored object so the converter updates it in place; otherwise
        // a blank fpm_report object is created and a new row is saved.
        long reportId = report.getId();
        DynamicObject reportPO;
        if (QueryServiceHelper.exists("fpm_report", reportId)) {
            reportPO = TmcDataServiceHelper.loadSingle(reportId, "fpm_report");
        } else {
            reportPO = TmcDataServiceHelper.newDynamicObject("fpm_report");
        }
        ReportPoConverter.convertToReportPo(report, reportPO);
        // Runs the "save" operation through TmcOperateServiceHelper, unlike save(DynamicObject),
        // which writes straight through SaveServiceHelper. The method returns the same Report it
        // was given.
        TmcOperateServiceHelper.execOperate("save", "fpm_report", new DynamicObject[]{reportPO},
                OperateOption.create());
        return report;
    }

    @Override
    public void updateReport(List<? extends Report> reportList, boolean isSplit) {
    }

    @Override
    public void save(DynamicObject report) {
        // The object must not be null; it is written as is, without conversion or operation
        // variables.
        FpmAssertUtil.isNotNull(report, "report is null");
        SaveServiceHelper.save(new DynamicObject[]{report});
    }

    /**
    * 只修改表单属性，不修改表单数据
    **/
    @Override
    public void updateReport(List<? extends Report> reportList) {
        // Loads the stored rows for all reports in one call, copies each Report's fields onto its
        // row, and saves all rows together.
        List<Long> idList = reportList.stream().map(Report::getId).collect(Collectors.toList());
        DynamicObject[] dbDataArr = TmcDataServiceHelper.load(idList.toArray(),
                MetadataServiceHelper.getDataEntityType("fpm_report"));
        for (DynamicObject dbData : dbDataArr) {
            // Matches a loaded row to its Report by comparing the primary key with the Report id;
            // get() throws if no Report in the list has that id.
            Report report = reportList.stream().filter(item -> dbData.getPkValue().equals(item.getId())).findFirst().get();
            ReportPoConverter.convertToReportPo(report, dbData);
        }
        SaveServiceHelper.save(dbDataArr);
    }

    /**
     * Each workflow call runs a named fpm_report operation on one id and sets the variable
     * ReportOpType to SERVICE, which handlers of the operation can read.
     */
    @Override
    public void submit(long reportId) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        TmcOperateServiceHelper.execOperate("submitop","fpm_report",
                new Object[] { reportId }, operateOption);
    }

    @Override
    public void audit(long reportId) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        TmcOperateServiceHelper.execOperate("audit","fpm_report",
                new Object[] { reportId }, operateOption);
    }

    @Override
    public void unAudit(long reportId) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        TmcOperateServiceHelper.execOperate("unaudit","fpm_report",
                new Object[] { reportId }, operateOption);
    }

    @Override
    public void unSubmit(long reportId) {
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        TmcOperateServiceHelper.execOperate("unsubmit","fpm_report",
                new Object[] { reportId }, operateOption);
    }

    @Override
    public List<Long> saveReportWithoutData(List<Report> reportList, boolean isSplit) {
        return null;
    }


    @Override
    public List<Long> saveReportWithoutData(List<Report> reportList) {
        // A new fpm_report object is created for every report and paired with it in reportMap, so
        // the batch converter can fill all of them in one pass.
        List<DynamicObject> saveDataList = new ArrayList<>(reportList.size());
        Map<Report, DynamicObject> reportMap = new HashMap<>(reportList.size());
        for (Report report : reportList) {
            DynamicObject reportDO = TmcDataServiceHelper.newDynamicObject("fpm_report");
            saveDataList.add(reportDO);
            reportMap.put(report, reportDO);
        }
        // Bill status and plan status are set after conversion, so they override whatever the
        // converter wrote: every new report starts as saved and ineffective.
        ReportPoConverter.batchConvertToReportPo(reportMap);
        for (DynamicObject reportDO : saveDataList) {
            reportDO.set("billstatus",BillStatusEnum.SAVE.getValue());
            reportDO.set("planstatus", ReportPlanStatusEnum.INEFFECTIVE.getValue());
        }
        OperateOption operateOption = OperateOption.create();
        // The isGenTime variable is passed to the save operation with value "1".
        operateOption.setVariableValue("isGenTime","1");
        OperationResult save = TmcOperateServiceHelper.execOperate("save", "fpm_report", saveDataList.toArray(new DynamicObject[0]),operateOption);
        // Only ids that saved successfully are returned, so a report that failed is missing from
        // the list rather than reported as an error.
        List<Object> successPkIds = save.getSuccessPkIds();
        return successPkIds.stream().map(item -> (Long)item).collect(Collectors.toList());
    }


    @Override
    public Report queryParentReport(Long reportOrgId, Long reportPeriodId, Long templateId) {
        Long reportId = this.queryParentReportId(reportOrgId, reportPeriodId, templateId);
        // Null is returned when no report, or more than one, matches the given org, period and
        // template.
        return reportId != null ? this.loadReport(reportId.longValue()) : null;
    }

    /**
     * Reads the report's own org, period and parent template, then finds the report whose template
     * is that parent template. Returns null when the id does not exist.
     */
    @Override
    public Long queryParentReportId(Long reportId) {
        DynamicObject currReportObj = QueryServiceHelper.queryOne("fpm_report",
                "reportorg.id,parenttemplate.id,reportperiod.id",
                new QFilter[]{new QFilter("id", "=", reportId)});
        if (currReportObj == null){
            return null;
        }
        return this.queryParentReportId(currReportObj.getLong("reportorg.id"), currReportObj.getLong("reportperiod.id"),
                currReportObj.getLong("parenttemplate.id"));
    }

    private Long queryParentReportId(Long reportOrgId, Long reportPeriodId, Long templateId) {
        QFilter qFilter = new QFilter("reportorg.id", "=", reportOrgId)
                .and("reportperiod.id", "=", reportPeriodId)
                .and("template.id", "=", templateId);
        // With no order and a limit of -1, all matching primary keys come back; anything other
        // than exactly one match gives null.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_report", qFilter.toArray(), null, -1);
        return ids.size() != 1 ? null : (Long)ids.get(0);
    }

    @Override
    public List<Report> querySubReport(Long reportId) {
        Report report = this.loadReport(reportId.longValue());
        // The template's copy id serves as the parent template id, and the first company member
        // and first period member give the org and period; both lists must be non-empty or get(0)
        // throws.
        ReportTemplate template = report.getTemplate();
        long templateId = template.getCopyId();
        List<OrgMember> companyMemberList = report.getCompanyMemberList();
        List<PeriodMember> periodMemberList = report.getPeriodMemberList();
        List<Long> reportIds = this.queryReportIds(Collections.singletonList(templateId), Collections.singletonList(companyMemberList.get(0).getId()), Collections.singletonList(periodMemberList.get(0).getId()));
        return this.loadReport(new HashSet<>(reportIds));
    }

    private List<Long> queryReportIds(List<Long> templateIds, List<Long> reportOrgIds,
                                      List<Long> periodMemberIds) {
        // Each list becomes its own IN condition, so a report matches any combination of the given
        // parent templates, periods and orgs.
        QFilter qFilter =
                new QFilter("parenttemplate.id", "in", templateIds)
                        .and("reportperiod", "in", periodMemberIds)
                        .and("reportorg","in", reportOrgIds);
        List<Object> ids =
                QueryServiceHelper.queryPrimaryKeys("fpm_report", qFilter.toArray(), null, -1);
        return ids.stream().map(item -> (Long)item).collect(Collectors.toList());
    }

    @Override
    public List<Long> querySubReportId(Long reportId) {
        // The stored templatebak.templateid is used as the parent template id when searching for
        // sub reports with the same org and period.
        DynamicObject currReportObj = QueryServiceHelper.queryOne("fpm_report",
                "reportorg.id,templatebak.templateid,reportperiod.id",
                new QFilter[]{new QFilter("id", "=", reportId)});
        return this.queryReportIds(Collections.singletonList(currReportObj.getLong("templatebak.templateid")),
                Collections.singletonList(currReportObj.getLong("reportorg.id")),
                Collections.singletonList(currReportObj.getLong("reportperiod.id")));
    }

    @Override
    public List<Long> querySubReportId(List<Long> reportIds) {
        // An empty or null list returns an empty list without any query.
        if (EmptyUtil.isEmpty(reportIds)){
            return new ArrayList<>(0);
        }
        DynamicObjectCollection reportDyColl = QueryServiceHelper.query("fpm_report",
                "reportorg.id,templatebak.templateid,reportperiod.id",
                new QFilter[]{new QFilter("id", "in", reportIds)});
        // The three lists are filled in parallel from the same rows, but queryReportIds matches
        // them independently, so with several reports the result covers every combination of their
        // templates, orgs and periods.
        List<Long> parentTemplateIds = new ArrayList<>(reportDyColl.size());
        List<Long> reportPeriodIds = new ArrayList<>(reportDyColl.size());
        List<Long> reportOrgIds = new ArrayList<>(reportDyColl.size());
        reportDyColl.forEach(dy -> {
            parentTemplateIds.add(dy.getLong("templatebak.templateid"));
            reportPeriodIds.add(dy.getLong(String.join(".","reportperiod","id")));
            reportOrgIds.add(dy.getLong(String.join(".","reportorg","id")));
        });
        return this.queryReportIds(parentTemplateIds, reportOrgIds, reportPeriodIds);
    }

    @Override
    public void updateBaseInfo(List<ReportUpdateDTO> updateDTOList) {
        // Only id and changestatus are loaded, so saving these partial objects touches just the
        // change status.
        List<String> queryPropList = new ArrayList<>(16);
        queryPropList.add("id" );
        if (CollectionUtils.isEmpty(updateDTOList)){
            return;
        }
        queryPropList.add("changestatus");
        // Keys the DTOs by report id; on a duplicate id the first DTO wins.
        Map<Long, ReportUpdateDTO> updateDTOMap = updateDTOList.stream().collect(Collectors.toMap(ReportUpdateDTO::getId, Function.identity(), (a, b) -> a));
        DynamicObject[] dbDataArr = TmcDataServiceHelper.load("fpm_report", String.join(",", queryPropList),
                new QFilter[]{new QFilter("id", "in", updateDTOMap.keySet())});
        for (DynamicObject dbData : dbDataArr){
            ReportUpdateDTO updateDTO = updateDTOMap.get(dbData.getLong("id"));
            // A null change status leaves the stored value; otherwise the enum is mapped by name
            // onto ReportPlanChangeStatusEnum, so both enums must share constant names or valueOf
            // throws.
            if (updateDTO.getChangeStatus() != null){
                dbData.set("changestatus", ReportPlanChangeStatusEnum.valueOf(updateDTO.getChangeStatus().name()).getValue());
            }
        }
        TmcDataServiceHelper.save(dbDataArr);
    }

    /**
     * Filters come from loadReportIdsByParam, which ignores report org id lists and template type.
     */
    @Override
    public List<Report> loadReport(ReportQDTO qDto) {
        Set<Long> idSet = this.loadReportIdsByParam(qDto);
        return this.loadReport(idSet);
    }

    @Override
    public List<Report> loadReport(Long reportOrgId, Long reportPeriodId, Consumer<ReportQDTO> consumer) {
        // The org and period are set first, and the callback may add or overwrite filters before
        // the reports are loaded.
        ReportQDTO reportQDTO = new ReportQDTO();
        reportQDTO.setReportOrgId(reportOrgId);
        reportQDTO.setReportPeriodId(reportPeriodId);
        if (Objects.nonNull(consumer)) {
            consumer.accept(reportQDTO);
        }
        return this.loadReport(reportQDTO);
    }

    @Override
    public Report loadReport(Long systemId, Long templateId, Long reportPeriodId, Long reportOrgId) {
        // Finds the single report for a system, template backup, period and org; null when none
        // matches.
        QFilter qFilter = new QFilter("bodysys", "=", systemId)
                .and("templatebak", "=", templateId)
                .and("reportperiod", "=", reportPeriodId)
                .and("reportorg", "=", reportOrgId);
        DynamicObject report = QueryServiceHelper.queryOne("fpm_report", "id", qFilter.toArray());
        return report != null ? this.loadReport(report.getLong("id")) : null;
    }

    @Override
    public void deleteAuxDataList(Report report) {
        String selectProps = String.join(",", "auxentry.aux_bdtype", "auxentry.aux_bdtype.usetype");
        DynamicObject reportDO = TmcDataServiceHelper.loadSingle(report.getId(), "fpm_report", selectProps);
        DynamicObjectCollection auxEntrys = reportDO.getDynamicObjectCollection("auxentry");
        // Keeps entries with no auxiliary type and removes only those whose type's usetype maps to
        // EXEC_DEVIATION_ANALYSIS, then saves the report.
        List<DynamicObject> execDeviationAnalysisList = auxEntrys.stream()
                .filter(d -> d.getDynamicObject("aux_bdtype") != null && ITypeEnum.getByNumber(d.getDynamicObject("aux_bdtype")
                                .getString("usetype"), AuxiliaryFieldsUseType.class) == AuxiliaryFieldsUseType.EXEC_DEVIATION_ANALYSIS)
                .collect(Collectors.toList());
        auxEntrys.removeAll(execDeviationAnalysisList);
        SaveServiceHelper.save(new DynamicObject[]{reportDO});
    }

    @Override
    public Map<Long, Set<Long>> getExistsReportId(Consumer<ReportQDTO> consumer) {
        // A null callback returns an immutable empty map; a callback that sets no field leaves no
        // filters, so every report is read.
        if (Objects.isNull(consumer)) {
            return Collections.emptyMap();
        }
        ReportQDTO qDto = new ReportQDTO();
        consumer.accept(qDto);
        // Every non-null field adds one filter and all are ANDed, so setting both a single period
        // and a period list needs both to hold.
        List<QFilter> qFilterList = new ArrayList<>(16);
        if (qDto.getBodySysId() != null) {
            qFilterList.add(new QFilter("bodysys", "=", qDto.getBodySysId()));
        }
        if (qDto.getReportPeriodId() != null) {
            qFilterList.add(new QFilter("reportperiod", "=", qDto.getReportPeriodId()));
        }
        if (!CollectionUtils.isEmpty(qDto.getReportPeriodIdList())) {
            qFilterList.add(new QFilter("reportperiod", "in", qDto.getReportPeriodIdList()));
        }
        if (qDto.getReportOrgId() != null) {
            qFilterList.add(new QFilter("reportorg", "=", qDto.getReportOrgId()));
        }
        if (EmptyUtil.isNoEmpty(qDto.getReportOrgIdList())) {
            qFilterList.add(new QFilter("reportorg", "in", qDto.getReportOrgIdList()));
        }
        if (qDto.getReportPlanType() != null) {
            qFilterList.add(new QFilter("reportplantype", "=", qDto.getReportPlanType().getNumber()));
        }
        if (qDto.getReportStatus() != null) {
            qFilterList.add(new QFilter("planstatus", "=", qDto.getReportStatus().getVal()));
        }
        if (qDto.getProcessStatus() != null) {
            qFilterList.add(new QFilter("billstatus", "=", qDto.getProcessStatus().getValue()));
        }
        if (Objects.nonNull(qDto.isMainTable())) {
            qFilterList.add(new QFilter(String.join(".","template", "ismaintable"), "=", qDto.isMainTable()));
        }
        String selectFields = String.join(",", "id", "reportorg.id");
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_report",
                selectFields, qFilterList.toArray(new QFilter[0]));
        // Groups the matching report ids by report org id, so each org maps to the set of its
        // report ids.
        return dynamicObjectCollection.stream()
                .collect(Collectors.groupingBy(
                        dy -> dy.getLong("reportorg.id"),
                        Collectors.mapping(dy -> dy.getLong("id"), Collectors.toSet())
                ));
    }

    @Override
    public Map<Long, List<Long>> getSourceId2ReportDataIdMap(Long reportId, Collection<Long> sourceIds) {
        QFilter qFilter = new QFilter("id", "=", reportId)
                .and("sourceidentry.sourcedocid", "in", sourceIds);
        String selectProps = String.join(",", "sourceidentry.rdi_reportdataid", "sourceidentry.sourcedocid");
        DataSet dataSet = QueryServiceHelper.queryDataSet("getSourceId2ReportDataIdMap", "fpm_report", selectProps,
                qFilter.toArray(), null);
        // The DataSet is closed in the finally block whether iteration finishes or throws.
        try {
            Map<Long, List<Long>> sourceIdToDataIdMap = new HashMap<>(8);
            for (Row row : dataSet) {
                Long sourceId = row.getLong("sourceidentry.sourcedocid");
                Long reportDataId = row.getLong("sourceidentry.rdi_reportdataid");
                // One source document id can map to several report data ids, collected in row
                // order.
                List<Long> list = sourceIdToDataIdMap.computeIfAbsent(sourceId, val -> new LinkedList<>());
                list.add(reportDataId);
            }
            return sourceIdToDataIdMap;
        } finally {
            IOUtils.closeQuietly(dataSet);
        }
    }

    /**
     * Builds a map from report data id to source document ids for one report, keeping only source
     * ids that are also main-table entries of maindimentry.
     */
    @Override
    @Deprecated
    public Map<Long, List<Long>> getReportDataId2SourceIdMapByReportId(Long reportId) {
        QFilter qFilter = new QFilter("id", "=", reportId);
        DynamicObjectCollection load = QueryServiceHelper.query("fpm_report",
                String.join(",", "id", "sourceidentry.rdi_reportdataid", "sourceidentry.sourcedocid"),
                qFilter.toArray());
        if (EmptyUtil.isEmpty(load)) {
            return Collections.emptyMap();
        }
        // Gathers the distinct source document ids to check against main-dimension entries in a
        // second query.
        Set<Long> sourceIds = load.stream().map(dy -> dy.getLong("sourceidentry.sourcedocid"))
                .collect(Collectors.toSet());
        // Only maindimentry rows flagged maintable "1" count; if none match, the result is empty.
        QFilter mainFilter = new QFilter("maindimentry.id", "in", sourceIds);
        mainFilter.and(new QFilter("maindimentry.maintable", "=", "1"));
        DynamicObjectCollection queryResult = QueryServiceHelper.query("fpm_report",
                "maindimentry.id", mainFilter.toArray());
        if (EmptyUtil.isEmpty(queryResult)) {
            return Collections.emptyMap();
        }
        Set<Long> mainDataIdSet = queryResult.stream().map(i -> i.getLong("maindimentry.id")).collect(Collectors.toSet());
        // Groups every source entry row by report data id before filtering. Example: data id 7
        // with sources [100, 200], where only 100 is a main entry, yields 7 -> [100].
        Map<Long, List<Long>> allMap = load.stream().collect(Collectors.groupingBy(dy -> dy.getLong("sourceidentry.rdi_reportdataid"),
                Collectors.mapping(dy -> dy.getLong("sourceidentry.sourcedocid"), Collectors.toList())));
        Map<Long, List<Long>> resMap = new HashMap<>(allMap.size());
        allMap.forEach((k, v) -> {
            // A data id whose sources all fail the main-entry check is left out of the result.
            List<Long> filterIds = v.stream().filter(mainDataIdSet::contains).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(filterIds)) {
                return;
            }
            resMap.put(k, filterIds);
        });
        return resMap;
    }

    @Override
    public Set<Long> queryReportIdSet(ReportQDTO reportQDTO) {
        // Supports report org id lists and template type but not the main-table flag; with no
        // filters set, every report id is returned.
        List<QFilter> qFilterList = new ArrayList<>(10);
        if (reportQDTO.getBodySysId() != null) {
            qFilterList.add(new QFilter("bodysys", "=", reportQDTO.getBodySysId()));
        }
        if (reportQDTO.getReportPeriodId() != null) {
            qFilterList.add(new QFilter("reportperiod", "=", reportQDTO.getReportPeriodId()));
        }
        if (!CollectionUtils.isEmpty(reportQDTO.getReportPeriodIdList())) {
            qFilterList.add(new QFilter("reportperiod", "in", reportQDTO.getReportPeriodIdList()));
        }
        if (reportQDTO.getReportOrgId() != null) {
            qFilterList.add(new QFilter("reportorg", "=", reportQDTO.getReportOrgId()));
        }
        if (EmptyUtil.isNoEmpty(reportQDTO.getReportOrgIdList())) {
            qFilterList.add(new QFilter("reportorg", "in", reportQDTO.getReportOrgIdList()));
        }
        if (reportQDTO.getReportPlanType() != null) {
            qFilterList.add(new QFilter("reportplantype", "=", reportQDTO.getReportPlanType().getNumber()));
        }
        if (reportQDTO.getReportStatus() != null) {
            qFilterList.add(new QFilter("planstatus", "=", reportQDTO.getReportStatus().getVal()));
        }
        if (reportQDTO.getProcessStatus() != null) {
            qFilterList.add(new QFilter("billstatus", "=", reportQDTO.getProcessStatus().getValue()));
        }
        if (Objects.nonNull(reportQDTO.getTemplateType())) {
            qFilterList.add(new QFilter(String.join(".","template", "templatetype"), "=", reportQDTO.getTemplateType().getNumber()));
        }
        List<Object> ids =
                QueryServiceHelper.queryPrimaryKeys("fpm_report", qFilterList.toArray(new QFilter[0]), null, -1);
        return ids.stream().map(item -> (Long)item).collect(Collectors.toSet());
    }

    @Override
    public Set<Long> loadReportIdsByParam(ReportQDTO qDto) {
        // Supports the main-table flag but not report org id lists, template type or process
        // status lists, so those DTO fields have no effect here.
        List<QFilter> qFilterList = new ArrayList<>(16);
        if (qDto.getBodySysId() != null) {
            qFilterList.add(new QFilter("bodysys", "=", qDto.getBodySysId()));
        }
        if (qDto.getReportPeriodId() != null) {
            qFilterList.add(new QFilter("reportperiod", "=", qDto.getReportPeriodId()));
        }
        if (!CollectionUtils.isEmpty(qDto.getReportPeriodIdList())) {
            qFilterList.add(new QFilter("reportperiod", "in", qDto.getReportPeriodIdList()));
        }
        if (qDto.getReportOrgId() != null) {
            qFilterList.add(new QFilter("reportorg", "=", qDto.getReportOrgId()));
        }
        if (qDto.getReportPlanType() != null) {
            qFilterList.add(new QFilter("reportplantype", "=", qDto.getReportPlanType().getNumber()));
        }
        if (qDto.getReportStatus() != null) {
            qFilterList.add(new QFilter("planstatus", "=", qDto.getReportStatus().getVal()));
        }
        if (qDto.getProcessStatus() != null) {
            qFilterList.add(new QFilter("billstatus", "=", qDto.getProcessStatus().getValue()));
        }
        if (qDto.isMainTable() != null) {
            qFilterList.add(new QFilter(String.join(".","template", "ismaintable"), "=", qDto.isMainTable()));
        }
        List<Object> ids =
                QueryServiceHelper.queryPrimaryKeys("fpm_report", qFilterList.toArray(new QFilter[0]), null, -1);
        return ids.stream().map(item -> (Long)item).collect(Collectors.toSet());
    }

    @Override
    public List<VerifyReport> getReportForVerifyRule(Collection<Long> reportIds) {
        // Only the fields VerifyReport needs are queried, and ConverterUtils maps each row onto a
        // VerifyReport.
        String selectFields = "id,billno,bodysys.id,template.id,reportorg.id,reportperiod.id,initflag,billstatus";
        QFilter qFilter = new QFilter("id", "in", reportIds);
        DynamicObjectCollection reportObjs = QueryServiceHelper.query("fpm_report", selectFields, qFilter.toArray());
        return ConverterUtils.convertList(VerifyReport.class, reportObjs);
    }

    @Override
    public List<Report> loadReportForInnerTradeMatch(ReportQDTO qDto) {
        // Uses the widest filter builder, which also handles process status lists, the main-table
        // flag and template type.
        List<QFilter> qFilterList = this.loadQFilterByReportQDTO(qDto);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_report",
                qFilterList.toArray(new QFilter[0]), null, -1);
        if (EmptyUtil.isEmpty(ids)) {
            return new ArrayList<>(0);
        }
        List<Long> reportIds = ids.stream().map(o -> (Long)o).collect(Collectors.toList());
        ReportNeedPropDTO needProp = new ReportNeedPropDTO();
        // Only company members and the template are loaded, which keeps these reports lighter than
        // a full load.
        needProp.setNeedCompanyMember(true);
        needProp.setNeedTemplate(true);
        return ReportNewRepository.loadSimpleReport(reportIds, needProp);
    }

    /**
     * 直接先查询表信息 -> 实体信息
     */
    @Override
    public List<Report> getReportForEvaluteAmt(Collection<Long> reportIds) {
        // Loads the template only, without company, period or other members.
        ReportNeedPropDTO needProp = new ReportNeedPropDTO();
        needProp.setNeedTemplate(true);
        return ReportNewRepository.loadSimpleReport(reportIds, needProp);
    }

    /**
     * 上报控制   -> 先查询出信息 -> 不要直接查对象
     */
    @Override
    public Map<Long, Report> getReportForControl(Collection<Long> reportIds) {
        // Loads the template and the informant and auditor ids. The result is keyed by report id,
        // and toMap throws if one id appears twice.
        ReportNeedPropDTO needProp = new ReportNeedPropDTO();
        needProp.setNeedTemplate(true);
        needProp.setNeedInformantErId(true);
        needProp.setNeedAuditErId(true);
        List<Report> reports = ReportNewRepository.loadSimpleReport(reportIds, needProp);
        return reports.stream().collect(Collectors.toMap(Report::getId, d -> d));
    }

    @Override
    public Map<Long, DynamicObject> queryReportByIds(Collection<Long> reportIds, String selectProps) {
        // The id field is added when missing, because each row is keyed by its id; the check
        // compares exact comma-separated tokens, so " id" with a space does not count.
        if (Arrays.stream(selectProps.split(","))
                .noneMatch(s -> s.equals("id"))) {
            selectProps = "id," + selectProps;
        }
        DynamicObjectCollection reports = QueryServiceHelper.query("fpm_report", selectProps, new QFilter("id", "in", reportIds).toArray());
        return reports.stream().collect(Collectors.toMap(c -> c.getLong("id"), c -> c));
    }

    /**
     * Shared filter builder for loadReportForInnerTradeMatch; each non-null DTO field adds an
     * ANDed condition.
     */
    private List<QFilter> loadQFilterByReportQDTO(ReportQDTO qDto) {
        List<QFilter> qFilterList = new ArrayList<>(16);
        if (qDto.getBodySysId() != null) {
            qFilterList.add(new QFilter("bodysys", "=", qDto.getBodySysId()));
        }
        if (qDto.getReportPeriodId() != null) {
            qFilterList.add(new QFilter("reportperiod", "=", qDto.getReportPeriodId()));
        }
        if (!CollectionUtils.isEmpty(qDto.getReportPeriodIdList())) {
            qFilterList.add(new QFilter("reportperiod", "in", qDto.getReportPeriodIdList()));
        }
        if (qDto.getReportOrgId() != null) {
            qFilterList.add(new QFilter("reportorg", "=", qDto.getReportOrgId()));
        }
        if (qDto.getReportPlanType() != null) {
            qFilterList.add(new QFilter("reportplantype", "=", qDto.getReportPlanType().getNumber()));
        }
        if (qDto.getReportStatus() != null) {
            qFilterList.add(new QFilter("planstatus", "=", qDto.getReportStatus().getVal()));
        }
        if (qDto.getProcessStatus() != null) {
            qFilterList.add(new QFilter("billstatus", "=", qDto.getProcessStatus().getValue()));
        }
        // The process status list becomes an IN condition on billstatus in addition to any single
        // processStatus equality.
        if (EmptyUtil.isNoEmpty(qDto.getProcessStatusList())) {
            List<String> processStsList = qDto.getProcessStatusList().stream()
                    .map(ReportProcessStatus::getValue)
                    .collect(Collectors.toList());
            qFilterList.add(new QFilter("billstatus", "in", processStsList));
        }
        if (qDto.isMainTable() != null) {
            qFilterList.add(new QFilter(String.join(".","template", "ismaintable"), "=", qDto.isMainTable()));
        }
        if (Objects.nonNull(qDto.getTemplateType())) {
            qFilterList.add(new QFilter(String.join(".", "template", "templatetype"), "=", qDto.getTemplateType().getNumber()));
        }
        return qFilterList;
    }

    /**
     * Maps each input report id to its parent report row. Input rows must carry id, reportorg.id,
     * reportperiod.id and parenttemplate.id; an empty input returns an empty map without a query.
     */
    public static Map<Long, DynamicObject> queryParentReports(Collection<DynamicObject> reports) {
        Map<Long, DynamicObject> result = new HashMap<>(reports.size());
        if (reports.isEmpty()) {
            return result;
        }

        // Child rows are keyed by org, period and parent template; on a duplicate key the first
        // row is kept and later ones get no parent.
        Map<String, DynamicObject> reportMap = reports.stream()
                .collect(Collectors.toMap(d -> getReportKey(d, d.getLong("parenttemplate.id")), d -> d, (d1, d2) -> d1));

        Set<Long> reportOrgIds = new HashSet<>(8);
        Set<Long> reportPeriodIds = new HashSet<>(8);
        Set<Long> templateIds = new HashSet<>(8);
        for (DynamicObject report : reports) {
            reportOrgIds.add(report.getLong("reportorg.id"));
            reportPeriodIds.add(report.getLong("reportperiod.id"));
            templateIds.add(report.getLong("parenttemplate.id"));
        }
        // IN conditions on the three sets may return rows from unrelated combinations, and the key
        // match below discards them.
        QFilter qFilter = new QFilter("reportorg.id", "in", reportOrgIds)
                .and("reportperiod.id", "in", reportPeriodIds)
                .and("template.id", "in", templateIds);
        DynamicObjectCollection parentReports = QueryServiceHelper.query("fpm_report",
                "id,name,reportorg.id,template.id,reportperiod.id", qFilter.toArray());
        for (DynamicObject parentReport : parentReports) {
            // The parent's key uses its own template id, so it equals a child's key when the
            // child's parent template is that template. Example: child org 10, period 20, parent
            // template 30 and parent org 10, period 20, template 30 both give "10_20_30".
            String reportKey = getReportKey(parentReport, parentReport.getLong("template.id"));
            DynamicObject report = reportMap.get(reportKey);
            if (report != null) {
                result.put(report.getLong("id"), parentReport);
            }
        }
        return result;
    }

    /**
     * Maps each input report id to the sub report rows whose parent template is that report's
     * templatebak.templateid, with the same org and period. An empty input returns an empty map.
     */
    public static Map<Long, List<DynamicObject>> querySubReportIds(Collection<DynamicObject> reports, QFilter extFilter) {
        Map<Long, List<DynamicObject>> subReportMap = new HashMap<>(8);

        if (EmptyUtil.isEmpty(reports)) {
            return subReportMap;
        }

        // Input rows must carry id, reportorg.id, reportperiod.id and templatebak.templateid; on a
        // duplicate key only the first input report collects sub reports.
        Map<String, DynamicObject> reportMap = reports.stream()
                .collect(Collectors.toMap(d -> getReportKey(d, d.getLong("templatebak.templateid")), d -> d, (d1, d2) -> d1));
        List<Long> parentTemplateIds = new ArrayList<>(reports.size());
        List<Long> reportPeriodIds = new ArrayList<>(reports.size());
        List<Long> reportOrgIds = new ArrayList<>(reports.size());
        reports.forEach(dy -> {
            parentTemplateIds.add(dy.getLong("templatebak.templateid"));
            reportPeriodIds.add(dy.getLong(String.join(".","reportperiod","id")));
            reportOrgIds.add(dy.getLong(String.join(".","reportorg","id")));
        });
        QFilter qFilter =
                new QFilter("parenttemplate.id", "in", parentTemplateIds)
                        .and("reportperiod", "in", reportPeriodIds)
                        .and("reportorg","in", reportOrgIds);
        // The caller's extra filter is ANDed onto the org, period and parent template conditions
        // before the query.
        qFilter.and(extFilter);

        DynamicObjectCollection subReports = QueryServiceHelper.query("fpm_report",
                "id,name,reportorg.id,parenttemplate.id,reportperiod.id", qFilter.toArray());
        for (DynamicObject subReport : subReports) {
            // A sub report's key uses its parent template id, so it lines up with the input report
            // key built from the template backup id.
            String reportKey = getReportKey(subReport, subReport.getLong("parenttemplate.id"));
            DynamicObject report = reportMap.get(reportKey);
            if (report != null) {
                List<DynamicObject> subReportList = subReportMap.computeIfAbsent(report.getLong("id"),o -> new ArrayList<>(8));
                subReportList.add(subReport);
            }
        }
        return subReportMap;
    }

    /**
     * Joins org id, period id and template id with underscores, for example "10_20_30".
     */
    private static String getReportKey(DynamicObject report, Long templateId) {
        return report.getLong("reportorg.id") + "_" + report.getLong("reportperiod.id") + "_" + templateId;
    }
}
