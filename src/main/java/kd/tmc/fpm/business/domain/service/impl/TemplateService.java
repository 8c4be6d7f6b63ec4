/*
 * Builds default report templates for a fund plan system and checks templates before save,
 * preview, release or assignment. newTemplate lays out default page, row and column dimensions
 * from the system's main and detail dimensions, and updateDimLayout rebuilds those lists after the
 * user drags dimensions. checkTemplate is the main gate: it runs scope, main/sub template, page,
 * remark, summary, release/assign and cell-count checks in a fixed order and returns the first
 * failure. Most private checkers return a message string, and callers treat any non-empty message
 * as a failure. The release and assign checks also write a check type and an unformatted message
 * onto the TemplateParamDTO, which later helpers read back, format and prefix.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ITemplateService;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.service.dto.AnalyseTemplateParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactory;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.enums.DetailDimTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.common.enums.RowColType;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;
import kd.tmc.fpm.common.utils.DispersionAnalysisUtils;

/**
 * 模板服务实现类
 */
public class TemplateService implements ITemplateService{

    /**
     * Marker the private checkers return when a check passes. Callers decide failure with
     * EmptyUtil.isNoEmpty or a length test, so this marker must stay distinct from every real
     * message.
     */
    private static final String CHECK_SUCCESS = "";

    /**
     * Upper bound on how many statistical analysis templates a summary main template may link.
     * checkStatAnalysisTemplate fails only when the list is larger, so exactly ten still passes.
     */
    private static final int STAT_ANALYSIS_TEMPLATE_MAX_COUNT = 10;

    private static Log LOGGER = LogFactory.getLog(TemplateService.class);

    /**
     * Creates an unsaved template from the base info and seeds its layout. Detail templates get
     * main dimensions plus the visible detail fields as columns; every other template type gets
     * the fixed layout. No validation happens here and the result always carries the template;
     * checks are left to checkTemplate.
     */
    @Override
    public FpmOperateResult<ReportTemplate> newTemplate(FundPlanSystem system, TemplateBaseInfo baseInfo){

        FpmOperateResult<ReportTemplate> result = new FpmOperateResult<>();

        ReportTemplate reportTemplate = new ReportTemplate();
        // Base info is copied first because both layout builders read the template type and
        // template use back from the template itself.
        reportTemplate.fillBaseInfo(baseInfo);

        List<Dimension> mainDimList = system.getMainDimList();
        List<Dimension> detailDimList = system.getDetailDimList();

        // Only TemplateType.DETAIL takes the detail branch; fixed and any other type use the fixed
        // layout.
        if(baseInfo.getTemplateType() == TemplateType.DETAIL){
            buildDetailDefaultDimInfo(mainDimList, detailDimList, reportTemplate);
        } else {
            buildFixDefaultDimInfo(mainDimList, reportTemplate);
        }

        result.setData(reportTemplate);

        return result;
    }


    //新建明细表模板
    private void buildDetailDefaultDimInfo(List<Dimension> mainDimList, List<Dimension> detailDimList, ReportTemplate reportTemplate) {
        //维度布局信息
        TemplateLayout templateLayout = new TemplateLayout();
        // The layout object is attached to the template before it is filled. The info list is set
        // on the same object at the end of the method, so the template sees the finished layout
        // through this one reference.
        reportTemplate.setDimLayout(templateLayout);
        // Copies the template type that fillBaseInfo placed on the template, so the layout carries
        // the same type.
        templateLayout.setTemplateType(reportTemplate.getTemplateType());
        //页面维信息
        List<TemplateDim> pageDimList = new ArrayList<>(3);
        //列维信息
        List<TemplateDim> finalColDimList = new ArrayList<>(10);
        //维度布局信息
        List<TemplateLayout.LayoutInfo> layoutInfoList = new ArrayList<>(10);
        //系统主维
        for (int i = 0; i < mainDimList.size(); i++) {
            // Every main dimension gets a layout entry and a template dimension, both visible at
            // level 1. METRIC dimensions are dropped below, so they appear in neither the layout
            // nor the page or column lists.
            Dimension dimObj = mainDimList.get(i);
            TemplateDim templateDim = new TemplateDim();
            TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
            layoutInfo.setDimensionId(dimObj.getId());
            layoutInfo.setDimensionName(dimObj.getName());
            layoutInfo.setVisible(true);
            layoutInfo.setLevel(1);
            layoutInfo.setVisible(layoutInfo.isVisible());
            templateDim.setDimensionId(dimObj.getId());
            templateDim.setDimensionName(dimObj.getName());
            templateDim.setVisible(true);
            templateDim.setLevel(1);

            //明细表中仅科目维需要添加序号
            if(DimensionType.SUBJECTS == dimObj.getDimType()){
                // -2 puts the subject column ahead of the plan date field (-1) and ahead of any
                // column with a larger sequence once the list is sorted below.
                templateDim.setSequence(-2);
            }

            DimensionType dimType = dimObj.getDimType();
            if(dimType != DimensionType.METRIC){
                // Placement rule: ORG and SETTLEMENT_TYPE go to the page, except ORG on a summary
                // template, which becomes a column; every other non-metric main dimension is a
                // column. For example, a planning template with ORG, SUBJECTS, CURRENCY and
                // SETTLEMENT_TYPE puts ORG and SETTLEMENT_TYPE on the page and SUBJECTS and
                // CURRENCY on columns.
                if(DimensionType.ORG != dimType && DimensionType.SETTLEMENT_TYPE != dimType){
                    layoutInfo.setDimLocation(DimLocation.COL);
                    //填充模板维度信息中的列数据维度清单
                    finalColDimList.add(templateDim);
                }

                //汇总用途时编报主体放在列维上，否则编报主体、结算方式放在页面维上
                else if(DimensionType.ORG == dimType && reportTemplate.getTemplateUse()== TemplateUseType.SUMMARY){
                    layoutInfo.setDimLocation(DimLocation.COL);
                    //填充模板维度信息中的列数据维度清单
                    finalColDimList.add(templateDim);
                }else {
                    layoutInfo.setDimLocation(DimLocation.PAGE);
                    //填充模板维度信息中的页面维维度清单
                    pageDimList.add(templateDim);
                }
                // Added for both page and column placements, so the layout lists every non-metric
                // main dimension.
                layoutInfoList.add(layoutInfo);
            }
        }
        //填充明细字段信息
        if(detailDimList.size()>0){
            //填充非隐藏明细字段信息在列维度布局上
            List<Dimension> showDetailList = detailDimList.stream().filter(Dimension::isVisible).collect(Collectors.toList());
            // Detail fields hidden in the system are left out of the new template entirely.
            // Visible ones are appended after the main-dimension columns and flagged as detail
            // dimensions, so later checks can tell them apart from main dimensions.
            if(showDetailList.size()>0){
                for (int i = 0; i < showDetailList.size(); i++) {
                    Dimension fieldObj = showDetailList.get(i);
                    TemplateDim templateDim = new TemplateDim();
                    templateDim.setDimensionId(fieldObj.getId());
                    templateDim.setDimensionName(fieldObj.getName());
                    templateDim.setDetailDim(true);
                    templateDim.setVisible(true);
                    templateDim.setLevel(1);
                    //计划日期的序号为-1，排在其余明细字段之前
                    if(DetailDimType.PLAN_DATE == fieldObj.getDetailDimType()){
                        templateDim.setSequence(-1);
                    }
                    // The detail data type is resolved by matching the field's member type number
                    // against the DetailDataType enum.
                    templateDim.setDetailDataType(ITypeEnum.getByNumber(fieldObj.getMemberType().getNumber(), DetailDataType.class));
                    finalColDimList.add(templateDim);
                }
            }
        }
        //按照明细序号排序
        finalColDimList = finalColDimList.stream().sorted(Comparator.comparingInt(TemplateDim::getSequence)).collect(Collectors.toList());
        //重新计算明细序号
        for (int i=0; i < finalColDimList.size(); i++) {
            // The sort is stable, so columns with equal sequences keep insertion order: main
            // dimensions before detail fields. Renumbering from 1 then makes the stored sequence
            // equal to display order. Example: SUBJECTS(-2), CURRENCY, PLAN_DATE(-1), AMOUNT,
            // where CURRENCY and AMOUNT carry the same sequence above -1, become SUBJECTS=1,
            // PLAN_DATE=2, CURRENCY=3, AMOUNT=4.
            finalColDimList.get(i).setSequence(i+1);
        }
        // The page and column lists replace whatever the template held. The row list is not
        // touched for detail templates.
        templateLayout.setDimLayoutInfoList(layoutInfoList);
        reportTemplate.setPageDimList(pageDimList);
        reportTemplate.setColDimList(finalColDimList);
    }

    //新建固定表模板
    private void buildFixDefaultDimInfo(List<Dimension> mainDimList, ReportTemplate reportTemplate) {
        // Lays out a fixed template. Only page dimensions become template dimensions here. Row
        // (SUBJECTS) and column (PERIOD) placement is recorded only in the layout, so their
        // template dimension lists stay as they are.
        TemplateLayout templateLayout = new TemplateLayout();
        reportTemplate.setDimLayout(templateLayout);
        templateLayout.setTemplateType(reportTemplate.getTemplateType());

        //页面维信息
        List<TemplateDim> pageDimList = new ArrayList<>(3);

        //维度布局信息
        List<TemplateLayout.LayoutInfo> layoutInfoList = new ArrayList<>(10);

        //系统所有主维
        for (int i = 0; i < mainDimList.size(); i++){
            Dimension dimension = mainDimList.get(i);
            TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
            TemplateDim templateDim = new TemplateDim();

            layoutInfo.setDimensionId(dimension.getId());
            templateDim.setDimensionId(dimension.getId());
            // Sequence follows the position in the system's main dimension list. It is assigned
            // before METRIC is skipped, so page dimension sequences can have gaps where the metric
            // dimension sat.
            templateDim.setSequence(i+1);

            DimensionType dimType = dimension.getDimType();
            //设置布局行列
            if(dimType != DimensionType.METRIC){
                //自定义维度默认不可见，其余默认可见
                if( !isCustomDim(dimType)){
                    layoutInfo.setVisible(true);
                    templateDim.setVisible(true);
                }
                //编报主体、币种、自定义维都单独放在页面维度上
                if(DimensionType.ORG == dimType || isCustomDim(dimType)
                        || DimensionType.CURRENCY == dimType){
                    layoutInfo.setLevel(0);
                    layoutInfo.setDimLocation(DimLocation.PAGE);
                    //填充模板维度信息中的页面维维度清单
                    pageDimList.add(templateDim);
                }
                //计划科目设置为行维
                else if(DimensionType.SUBJECTS == dimType){
                    layoutInfo.setDimLocation(DimLocation.ROW);
                    layoutInfo.setLevel(1);
                }
                //期间维度设置为列维
                else if(DimensionType.PERIOD == dimType){
                    layoutInfo.setDimLocation(DimLocation.COL);
                    layoutInfo.setLevel(1);
                }
                // isCustomDim covers every type other than ORG, CURRENCY, PERIOD and SUBJECTS. So
                // each non-metric dimension reaches one of the three branches before it is added
                // here.
                layoutInfoList.add(layoutInfo);
            }
        }
        templateLayout.setDimLayoutInfoList(layoutInfoList);

        // Only the page list is set. The layout info list above is the sole record of the row and
        // column dimensions.
        reportTemplate.setPageDimList(pageDimList);
    }


    /**
     * 校验模板信息
     * @param templateParamDTO 模板参数信息DTO
     * @return 检验结果
     */
    @Override
    public FpmOperateResult checkTemplate(TemplateParamDTO templateParamDTO){
        // Reads everything the checks need from the DTO up front. opType is compared with equals
        // further down when sub templates are present, so it must not be null on that path.
        ReportTemplate template = templateParamDTO.getTemplate();
        FundPlanSystem system = templateParamDTO.getSystem();
        List<ReportTemplate> subTemplateList = templateParamDTO.getSubTemplateList();
        String opType = templateParamDTO.getOpKey();
        TemplateUseType templateUse = template.getTemplateUse();
        //校验模板维度项信息
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // Member limit for expanded column dimensions of detail templates. It is read from global
        // config key expenddimmemberscopemaxsize, with "31" passed as the fallback, and must parse
        // as an int or parseInt throws NumberFormatException.
        int maxExpandMemberSize = Integer.parseInt( FpmGlobalConfigHelper.loadConfig("expenddimmemberscopemaxsize", "31").toString());

        // Per-dimension checks run in order and return on the first failure. A dimension with an
        // empty scope is therefore reported before any size limit on a later dimension.
        for(TemplateDim templateDim : allTemplateDim){
            List<Long> memberScope = templateDim.getMemberScope();
            //模板维度成员不能为空 是否可见为true，不为明细维，不是组织维度，不是期间维度， 范围为空
            if(templateDim.isVisible() && !templateDim.isDetailDim() && templateDim.getDimType() != DimensionType.ORG &&
                    templateDim.getDimType() != DimensionType.PERIOD && CollectionUtils.isEmpty(memberScope)){
                // Visible main dimensions need at least one member. ORG and PERIOD are exempt from
                // this rule, as are detail fields and hidden dimensions.
                return FpmOperateResult.error(
                        String.format(ResManager.loadKDString("%1$s维度成员不能为空。", "TemplateService_0",
                                "tmc-fpm-business"), templateDim.getDimensionName()));
            }
            //可见的明细维度，在体系中也必须可见
            if (templateDim.isVisible() && templateDim.isDetailDim()) {
                // Looks up the system's detail dimension for this field's detail type. The result
                // is dereferenced directly, so the system must still define that detail type.
                Dimension detailDimension = system.getDetailDimensionByDetailType(
                        templateDim.getDetailDimType());
                if (!detailDimension.isVisible()) {
                    return FpmOperateResult.error(String
                            .format(ResManager.loadKDString("明细计划字段“%1$s”已被设置为不可见，请确认。",
                                    "TemplateService_1", "tmc-fpm-business"),
                                    templateDim.getDimensionName()));
                }
            }

            //汇总模板的编拍主体不限制成员数量
            if(templateUse==TemplateUseType.SUMMARY && DimensionType.ORG == templateDim.getDimType()){
                // ORG on a summary template skips the size check here. Its limits are applied by
                // checkOrgMember, reached through checkForSumPlan.
                continue;
            }
            //成员范围设置不能超过规定个数
            String result = checkMemberScopeSize(100, maxExpandMemberSize,
                    template.getTemplateType(), templateDim);
            if(result!=null && result.length()>0){
                return FpmOperateResult.error(result);
            }
        }


        // 检查模板中不合法的entry
        TemplateInfoHelper.checkTemplateDimEntry(template);


        // Main tables must link a child template for every account filled by detail input. A child
        // id of null or 0 counts as missing, and the first such account fails the save.
        if(template.isMainTable()){
            //判断是否存在明细填报但是未关联子表模板的科目
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            Optional<TemplateAccountSetting> first = accountSettings.stream().filter(item -> ReportInputType.DETAIL_INPUT
                    == item.getInputType() && (item.getChildTemplateId() == null
                    || item.getChildTemplateId() == 0)).findFirst();
            if(first.isPresent()){
                return FpmOperateResult.error(
                        ResManager.loadKDString("科目属性设置中存在填报方式为明细填报且关联子表模板为空的科目。",
                                "TemplateService_2", "tmc-fpm-business"));
            }
        }

        //判断模板中配置的编报类型在体系中是否都为可用的
        List<ReportPeriodType> reportTypeList = system.getReportTypeList();
        // A report type blocks saving only when the template references it and the system marks it
        // disabled. Report types the template does not reference are ignored even if disabled.
        List<Long> reportPeriods = template.getReportPeriods();
        List<ReportPeriodType> unEnableList = reportTypeList.stream().filter(item -> reportPeriods.contains(item.getReportPeriodId())
                && !item.isEnable()).collect(Collectors.toList());
        if(!CollectionUtils.isEmpty(unEnableList)){
            return FpmOperateResult.error(String.format(ResManager.loadKDString("模板中引用的编报类型已在体系“%1$s”中禁用，请在模板基本信息中进行调整。",
                    "TemplateService_3", "tmc-fpm-business"), system.getName()));
        }
        // Reference checks run only when the template has report type entries. With none,
        // auxiliary fields and reference metrics are not checked here.
        List<TemplateReportType> templateReportTypeList = template.getReportTypeList();
        //判断模板中引用的参考辅助列字段是否可用
        if(!CollectionUtils.isEmpty(templateReportTypeList)){
            // Keeps only report types with at least one disabled auxiliary field; any hit stops
            // the save with a message naming the fields.
            List<TemplateReportType> auxiliaryList = templateReportTypeList.stream()
                    .filter(item->!CollectionUtils.isEmpty(item.getAuxiliaryFieldList()))
                    .filter(item ->
                            item.getAuxiliaryFieldList()
                            .stream()
                            .anyMatch(aux->!aux.isEnable()))
                    .collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(auxiliaryList)){
                String name = auxiliaryList.stream().map(TemplateReportType::getAuxiliaryFieldList)
                        .flatMap(Collection::stream)
                        .filter(aux -> !aux.isEnable())
                        .map(AuxiliaryField::getName)
                        .collect(Collectors.joining(","));
                return FpmOperateResult.error(String.format(ResManager.loadKDString("模板中引用的参考辅助列字段“%1$s”已禁用，请在模板基本信息中进行调整。",
                        "TemplateService_4", "tmc-fpm-business"), name));
            }
            //判断模板中配置的 参考指标是否存在
            String errorMsg = this.checkReferencePos(templateReportTypeList);
            // checkReferencePos loads every referenced metric id across all report types. It
            // returns a message when any id is deleted or disabled, or when a reference report
            // type has no metrics.
            if(EmptyUtil.isNoEmpty(errorMsg)){
                return FpmOperateResult.error(errorMsg);
            }
        }

        // 校验关联子表：子表维度必须包含主表维度
        if(template.isMainTable() && !CollectionUtils.isEmpty(subTemplateList)){
            // 获取当前模板的模板维度
            List<Long> mainDimList =template.getAllTemplateDim().
                    stream().map(TemplateDim::getDimensionId).
                    collect(Collectors.toList());


            // Accounts are grouped by the child template they link, so each sub template below can
            // be matched with the main-table accounts that point at it. Accounts whose child id is
            // null or 0 are dropped from the map.
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();

            // 按关联子表模板id对科目属性分组
            Map<Long, List<TemplateAccountSetting>> subTplIdAndSetMap = accountSettings.stream()
                    .filter(item -> item.getChildTemplateId()!= null && !item.getChildTemplateId().equals(0L))
                    .collect(Collectors.groupingBy(TemplateAccountSetting::getChildTemplateId));

            // Each linked sub template must pass four containment rules against the main template,
            // checked in this order: dimensions, subject members, currency members and report
            // types. Release also requires the sub template to be released. The first failing sub
            // template is reported.
            for (ReportTemplate reportTemplate : subTemplateList) {
                // 获取当前模板的模板维度id
                List<Long> currDimIdList =  reportTemplate.getAllTemplateDim()
                        .stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());

                // 校验维度选择
                if (mainDimList.size() > currDimIdList.size() || ! currDimIdList.containsAll(mainDimList)) {
                    // containsAll alone decides membership; the size test is a shortcut. Example:
                    // main dims [1,2,3] against sub dims [1,2,4,5] fails because 3 is missing,
                    // even though the sub has more dimensions.
                    return FpmOperateResult.error(String.format(ResManager.loadKDString("保存失败，所关联的子表“%1$s”维度小于当前模板维度。",
                            "TemplateService_5", "tmc-fpm-business"), reportTemplate.getNumber()));

                }

                // Only releaseop demands a released sub template. Save and other operations accept
                // unreleased sub templates.
                if (opType.equals("releaseop") && !reportTemplate.isRelease()) {
                    return FpmOperateResult.error(String.format(ResManager.loadKDString("所关联的子表“%1$s”未发布。",
                            "TemplateService_6", "tmc-fpm-business"), reportTemplate.getNumber()));
                }

                // 检验计划科目
                TemplateDim subSubjectTplDim = reportTemplate.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get();
                // Main-table accounts linked to this sub template, found by the sub template id.
                // Every sub template in the list is expected to have at least one account pointing
                // at it.
                List<TemplateAccountSetting> acctSetting = subTplIdAndSetMap.get(reportTemplate.getId());


                // 比较科目
                List<Long> mainSpSubjectIdS = acctSetting.stream().map(TemplateAccountSetting::getAccountMemId).
                        collect(Collectors.toList());
                // Copied so removeAll does not touch the collected list. What remains are linked
                // accounts missing from the sub template's subject scope. Example: linked accounts
                // [10,11,12] and sub subject scope [10,12] leave [11], and that member's name is
                // reported.
                List<Long> mainSpSubjectS = new ArrayList<>(mainSpSubjectIdS);
                mainSpSubjectS.removeAll(subSubjectTplDim.getMemberScope());

                if (!CollectionUtils.isEmpty(mainSpSubjectS)) {
                    Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
                    List<DimMember> allDimMemberList = subjectDim.getAllDimMemberList();
                    List<String> collect = allDimMemberList.stream().filter(item -> mainSpSubjectS.contains(item.getId())).map(DimMember::getName).collect(Collectors.toList());
                    return FpmOperateResult.error(String.format(ResManager.loadKDString("保存失败，当前主表模板的计划科目“%1$s”所关联的子表模板中不含该计划科目，请确认模板科目属性设置的关联子表模板信息或检查关联子表模板配置项。",
                            "TemplateService_7", "tmc-fpm-business"), String.join(";", collect)));
                }

                // 校验币种
                TemplateDim currencyTplDim = template.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.CURRENCY).findFirst().get();
                // Both templates must have a CURRENCY template dimension, since findFirst().get()
                // is used. The main currency scope may equal or be smaller than the sub's, but may
                // not hold extra members.
                TemplateDim subCurrencyTplDim = reportTemplate.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.CURRENCY).findFirst().get();
                List<Long> mainSpCurrencyS = new ArrayList<>(currencyTplDim.getMemberScope());
                mainSpCurrencyS.removeAll(subCurrencyTplDim.getMemberScope());
                if (!CollectionUtils.isEmpty(mainSpCurrencyS)) {
                    return FpmOperateResult.error(ResManager.loadKDString("保存失败，主表模板不允许存在多于关联的子表模板的适用币种成员范围，请确认主子表模板的币种成员范围。",
                            "TemplateService_8", "tmc-fpm-business"));

                }


                // 校验编报类型范围
                List<Long> reportTypeIds = template.getReportTypeList().stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toList());
                // Same containment rule for report type ids: every report type on the main
                // template must also be on the sub template.
                List<Long> subReportTypeIds = reportTemplate.getReportTypeList().stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toList());
                List<Long> mainReportTypeIds = new ArrayList<>(reportTypeIds);
                mainReportTypeIds.removeAll(subReportTypeIds);
                if (!CollectionUtils.isEmpty(mainReportTypeIds)) {
                    return FpmOperateResult.error(ResManager.loadKDString("保存失败，主表模板不允许存在多于关联的子表模板的适用编报类型范围，请确认主子表模板的适用编报类型范围。",
                            "TemplateService_9", "tmc-fpm-business"));

                }

            }
        }

        //页面维超过两个时，不允许多个页面维的成员数量超过一个
        List<TemplateDim> pageDimList = template.getPageDimList();
        // Applies only with three or more page dimensions: at most one of them may have more than
        // one member. Example: scope sizes 2, 3 and 1 fail because two dimensions exceed one
        // member; sizes 5, 1 and 1 pass.
        if (pageDimList.size() > 2 && pageDimList.stream()
                .filter(item -> item.getMemberScope().size() > 1).count() > 1) {
            return FpmOperateResult.error(
                    ResManager.loadKDString(
                            "保存失败，不允许同时存在多个“维度成员数量超过两个及以上”的页面维，请确认页面维的维度成员信息或调整维度布局。",
                            "TemplateService_10", "tmc-fpm-business"));
        }

        //当启用备注列时，字段一定要填写
        if (template.isRemarkVisible()) {
            // With the remark column on, at least one remark field must be chosen. None of the
            // chosen remark entities may be disabled.
            List<Long> remarkFieldList = template.getRemarkFieldList();
            if (EmptyUtil.isEmpty(remarkFieldList)) {
                return FpmOperateResult.error(ResManager.loadKDString(
                        "保存失败，若开启了显示备注列，则“备注列字段选择”不允许为空。",
                        "TemplateService_11", "tmc-fpm-business"));
            }

            List<AuxiliaryField> remarkEntityList = template.getRemarkEntityList();
            if (!CollectionUtils.isEmpty(remarkEntityList)) {
                boolean hasDisable = remarkEntityList.stream().anyMatch(item -> !item.isEnable());
                if (hasDisable) {
                    return FpmOperateResult.error(ResManager.loadKDString("保存失败，备注列字段已禁用。",
                            "TemplateService_12", "tmc-fpm-business"));

                }
            }
        }
        // 校验汇总模板
        String message = checkForSumPlan(templateParamDTO, system);
        // checkForSumPlan acts only on summary templates. It checks linked statistical analysis
        // templates and ORG member limits.
        if (EmptyUtil.isNoEmpty(message)) {
            return FpmOperateResult.error(message);
        }

        // 校验分配/发布规则
        message = this.checkForReleaseOrAssign(templateParamDTO);
        // checkForReleaseOrAssign acts only for releaseop and assignop. As a side effect it may
        // write the check type and message template onto the DTO.
        if (EmptyUtil.isNoEmpty(message)) {
            return FpmOperateResult.error(message);
        }

        // Runs last. It builds a preview report for each report period of a fixed template and
        // also gives a CUSTOM type to template dimensions that have none.
        message =this.verifyMaxCellSize(template,system);
        if (EmptyUtil.isNoEmpty(message)) {
            return FpmOperateResult.error(message);
        }
        return FpmOperateResult.success();
    }

    /**
     * Same preview-based cell count, run for a statistical analysis template. It is driven
     * entirely by the analysis parameters carried in the DTO.
     */
    @Override
    public FpmOperateResult<Void> checkStaticsTemplateMaxCellSize(AnalyseTemplateParamDTO templateParamDTO) {
        String message = this.verifyStaticsReportMaxCellSize(templateParamDTO);
        if (EmptyUtil.isNoEmpty(message)) {
            return FpmOperateResult.error(message);
        }

        return FpmOperateResult.success();
    }

    /**
     * Builds a preview report for each report period and counts data cells as row leaves times
     * column leaves times the member product of every page dimension after the first. Only fixed
     * templates are checked; others return null. The first period over the limit fails.
     */
    private String verifyMaxCellSize(ReportTemplate template,FundPlanSystem system) {
        if (!template.getTemplateType().isFixed()) {
            return null;
        }
        // 0L is passed as the summary org for non-summary templates. For summary templates it is
        // the ORG member whose source id equals the system's org id, and that member must exist.
        Long sumOrgId = 0L;
        if(template.getTemplateUse()==TemplateUseType.SUMMARY){
            sumOrgId = system.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList().stream().filter(member -> Objects.equals(member.getSourceId(), system.getOrgId())).map(DimMember::getId).findAny()
                    .get();
        }
        List<Long> reportPeriods = template.getReportPeriods();
        List<TemplateDim> pageDimList = template.getPageDimList();
        // Fills a missing dimension type with CUSTOM on the template's own lists, so the change
        // stays after this check.
        template.getPageDimList().forEach(d -> d.setDimType(d.getDimType() == null ? DimensionType.CUSTOM : d.getDimType()));
        template.getColDimList().forEach(d -> d.setDimType(d.getDimType() == null ? DimensionType.CUSTOM : d.getDimType()));
        template.getRowDimList().forEach(d -> d.setDimType(d.getDimType() == null ? DimensionType.CUSTOM : d.getDimType()));
        ReportService reportService = new ReportService();
        for(Long periodTypeId:reportPeriods){

            // When preview generation fails, its first message becomes the check result.
            FpmOperateResult<Report> reportGenResult =reportService.generateTemplatePreviewReport(system, template, periodTypeId,sumOrgId);
            if(!reportGenResult.isSuccess()){
                return reportGenResult.getMessageList().get(0);
            }
            Report report = reportGenResult.getData();
            ReportModel reportModel = ReportDataManagerFactory
                    .createReportModelForTemplatePreview(system, report);
            ReportCalcModel templateModel = reportModel.getTemplateModel();
            // The first page dimension is left out of the product. Example: page dimensions with
            // 3, 2 and 4 members give 1*2*4 = 8; with 40 data rows and 100 data columns that is
            // 32000 cells.
            int pageDimSize = 1;
            if(pageDimList.size()>1){
                int size = pageDimList.size();
                for (int i = 1; i < size; i++) {
                    pageDimSize = pageDimList.get(i).getMemberScope().size()*pageDimSize;
                }
            }
            long dataColSize = getLeafSize(templateModel.getColTree().getLeafList());
            // The limit comes from global config key reportcellmaxsize, with "30000" passed as the
            // fallback. It is read again for each period.
            String loadConfig = (String) FpmGlobalConfigHelper.loadConfig("reportcellmaxsize", "30000");
            int maxCellSize = Integer.parseInt(loadConfig);
            long dataRowSize = getLeafSize(templateModel.getRowTree().getLeafList());
            // Row and column counts are long, so the product is computed in long before the
            // comparison. With the example above, 32000 > 30000 fails.
            if ((dataRowSize * dataColSize*pageDimSize) > maxCellSize) {
                String errorMsg = ResManager.loadKDString("行维与页面维成员与列维总数乘积不能超过%1$d，请调整。",
                        "TemplateManageService_4", "tmc-fpm-business");
                return String.format(errorMsg, maxCellSize);
            }
        }


        return null;
    }

    /**
     * Cell check for a statistical analysis template. It returns null unless the template is fixed
     * and both selected periods and a max cell size are given. It also returns null when the
     * report period type is not in the system.
     */
    private String verifyStaticsReportMaxCellSize(AnalyseTemplateParamDTO templateParamDTO) {
        ReportTemplate template = templateParamDTO.getTemplate();
        FundPlanSystem system = templateParamDTO.getSystem();
        if (!template.getTemplateType().isFixed() || EmptyUtil.isEmpty(templateParamDTO.getPeriodId())
                || EmptyUtil.isEmpty(templateParamDTO.getMaxCellSize())) {
            return null;
        }

        Long reportPeriodId = templateParamDTO.getReportPeriodId();
        Optional<ReportPeriodType> reportPeriodTypeOptional = this.getReportPeriodType(system, reportPeriodId);
        if(!reportPeriodTypeOptional.isPresent()){
            return null;
        }

        // 处理币种：是否按原币展示
        this.handleCurrencyDisplay(template, templateParamDTO);

        Set<Long> periodSet = new HashSet<>(templateParamDTO.getPeriodId());
        ReportPeriodType reportPeriodType = reportPeriodTypeOptional.get();
        // 基于编报类型获取报表期间成员，并筛选所选的期间
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> periodList = periodDim.getMemberList(PeriodMember.class);
        // Collects candidate periods from every member of the period dimension for the report
        // type's period type and this report period id. It then keeps only the ids the user
        // selected.
        List<PeriodMember> reportPeriodMemList = new ArrayList<>(16);
        PeriodType periodType = reportPeriodType.getPeriodType();
        for (PeriodMember periodMember : periodList) {
            reportPeriodMemList.addAll(periodMember.getAllMemberByPeriodTypeAndPeriodId(periodType,
                    reportPeriodId));
        }

        reportPeriodMemList = reportPeriodMemList.stream()
                .filter(p -> periodSet.contains(p.getId()))
                .collect(Collectors.toList());

        // Same CUSTOM defaulting as verifyMaxCellSize; it changes the template's dimension lists.
        template.getPageDimList().forEach(d -> d.setDimType(d.getDimType() == null ? DimensionType.CUSTOM : d.getDimType()));
        template.getColDimList().forEach(d -> d.setDimType(d.getDimType() == null ? DimensionType.CUSTOM : d.getDimType()));
        template.getRowDimList().forEach(d -> d.setDimType(d.getDimType() == null ? DimensionType.CUSTOM : d.getDimType()));

        Integer maxCellSize = templateParamDTO.getMaxCellSize();

        Report report = new Report();
        report.setSystemId(system.getId());
        report.setTemplate(template);
        // The report is assembled in memory from the system id, template, period type and period
        // list. Unlike verifyMaxCellSize, no preview report is generated.
        report.setReportPeriodType(reportPeriodType);
        report.setPeriodMemberList(reportPeriodMemList);
        // Without detail report types, the detail period type is cleared on the ReportPeriodType
        // taken from the system's list. The system object seen by later code loses it as well.
        if(!templateParamDTO.isContainDetailReportType()){
            reportPeriodType.setDetailPeriodType(null);
        }
        ReportModel reportModel = ReportDataManagerFactory
                .createReportModelForTemplatePreview(system, report);
        ReportCalcModel templateModel = reportModel.getTemplateModel();

        long dataColSize = getLeafSize(templateModel.getColTree().getLeafList());
        long dataRowSize = getLeafSize(templateModel.getRowTree().getLeafList());
        // Unlike the template check, page dimensions do not multiply the count here. Rows times
        // columns alone are compared with the given limit.
        if ((dataRowSize * dataColSize) > maxCellSize) {
            String errorMsg = ResManager.loadKDString("行维与列维总数乘积不能超过%1$d，请调整。","TemplateManageService_5", "tmc-fpm-business");
            return String.format(errorMsg,maxCellSize);
        }

        return null;
    }

    /**
     * Matches by report period id with Objects.equals. A system without a report type list yields
     * an empty Optional instead of failing.
     */
    private Optional<ReportPeriodType> getReportPeriodType(FundPlanSystem system, Long reportPeriodId) {
        if(system.getReportTypeList() == null){
            return Optional.empty();
        }
        return system.getReportTypeList().stream().filter(i -> Objects.equals(i.getReportPeriodId(), reportPeriodId)).findFirst();
    }

    /**
     * When original currencies are shown, nothing changes. Otherwise every currency dimension on
     * rows and columns is reduced to a single member.
     */
    private void handleCurrencyDisplay(ReportTemplate template, AnalyseTemplateParamDTO templateParamDTO) {
        boolean displayCurrency = templateParamDTO.isDisplayCurrency();
        if (!displayCurrency) {
            Long reportCurrencyMemberId = this.findReportCurrencyMemberIdInScope(templateParamDTO.getSystem(),
                    templateParamDTO.getReportCurrencyId());
            this.processDimensionList(template.getRowDimList(), reportCurrencyMemberId);
            this.processDimensionList(template.getColDimList(), reportCurrencyMemberId);
        }
    }

    /**
     * 获取与报表币种同源的其他币种成员id，找不到时返回报表币种id
     */
    private Long findReportCurrencyMemberIdInScope(FundPlanSystem system, Long reportCurrencyId) {
        // 获取币种
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        // The report currency id must be a member of the currency dimension. Its source id is then
        // used to find a different member sharing it; the first one in getAllDimMemberList order
        // wins. Example: members 5 and 9 both with source 100 and report currency 5 give 9; if 5
        // is the only member with source 100, 5 is returned.
        DimMember realMember = currencyDim.getDimMemberById(reportCurrencyId);
        // 获取原币id
        Long realSourceId = realMember.getSourceId();
        // 遍历所有成员，获取原币id对应的成员id
        List<DimMember> allMemberList = currencyDim.getAllDimMemberList();
        for (DimMember member : allMemberList) {
            // 排除自身
            if (Objects.equals(member.getSourceId(), realSourceId) && !Objects.equals(member.getId(), reportCurrencyId)) {
                return member.getId();
            }
        }
        return reportCurrencyId;
    }

    /**
     * Keeps only reportCurrencyMemberId in each currency dimension's scope, editing that list in
     * place. If the id is not in the scope, the scope ends up empty. Dimensions without a type or
     * without a scope are skipped.
     */
    private void processDimensionList(List<TemplateDim> dimList, Long reportCurrencyMemberId) {
        if (dimList == null) {
            return;
        }
        for (TemplateDim i : dimList) {
            if (EmptyUtil.isNoEmpty(i.getDimType()) && i.getDimType() == DimensionType.CURRENCY
                    && EmptyUtil.isNoEmpty(i.getMemberScope())) {
                List<Long> memberScope = i.getMemberScope();
                memberScope.removeIf(memberId -> !Objects.equals(memberId, reportCurrencyMemberId));
            }
        }
    }


    /**
     * Counts data leaves. Summary, remark and reference cells are excluded, as is any leaf with a
     * summary node anywhere above it. Example: leaves A and B under summary node S plus leaf C
     * under a plain node count as 1.
     */
    private long getLeafSize(List<ReportCalcValTreeNode> nodes) {
        return nodes.stream().filter(d -> d.isSummary() == false && d.isRemark() == false
                && d.getCalcVal().isReferenceCell() == false &&
                isParentSummary(d.getParent()) == false).count();
    }


    /**
     * Walks up the parents recursively. Reaching null ends the walk, so a chain with no summary
     * node gives false.
     */
    private boolean isParentSummary(ReportCalcValTreeNode node) {
        if (node == null) {
            return false;
        }
        return node.isSummary() || this.isParentSummary(node.getParent());
    }

    /**
     * 检查参考指标id是否合法
     *
     * @return 校验结果
     */
    private String checkReferencePos(List<TemplateReportType> templateReportTypeList){

        // Reference metric ids from all report types are merged into one set. An id used by
        // several report types counts once when compared with the query size below.
        Set<Long> referencePosIds = templateReportTypeList.stream()
                .map(TemplateReportType::getReferencePosIds)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        String properties = String.join(",", "id", "name","enable");
        // One query loads id, name and enable for all referenced members of fpm_member. A row
        // count different from the set size means at least one referenced id no longer exists.
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_member", properties, new QFilter[]{
                new QFilter("id","in",referencePosIds)
        });
        if (query.size()!=referencePosIds.size()) {
            return String.format(
                    ResManager.loadKDString("当前配置的参考指标存在已删除的的度量值，请确认。",
                            "TemplateService_13", "tmc-fpm-business"));
        }
        // Disabled referenced members are reported by name, comma-separated, in a single message.
        List<DynamicObject> disableList = query.stream()
                .filter(dy -> !dy.getBoolean("enable"))
                .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(disableList)) {
            return String.format(
                    ResManager.loadKDString("当前配置的参考指标“%1$s”为不可用状态，请确认。",
                            "TemplateService_14", "tmc-fpm-business"),
                            disableList.stream().map(dy -> dy.getString("name")).collect(Collectors.joining(",")));
        }
        // A report type that sets a reference report type must also list reference metrics. The
        // message names the template's own report type, read from fpm_orgreporttype by its id.
        for(TemplateReportType templateReportType:templateReportTypeList){
            Long referenceReportTypeId = templateReportType.getReferenceReportTypeId();
            if (EmptyUtil.isNoEmpty(referenceReportTypeId) && EmptyUtil
                    .isEmpty(templateReportType.getReferencePosIds())) {
                return String.format(
                        ResManager.loadKDString("“%1$s”配置了参考编报类型，参考指标不能为空，请确认。",
                                "TemplateService_15", "tmc-fpm-business"),
                                QueryServiceHelper.queryOne("fpm_orgreporttype", "name", new QFilter[]{
                                        new QFilter("id","=",templateReportType.getReportTypeId())
                                }).getString("name"));
            }
        }
        return "";
    }

    /**
     * 检查模板维度
     * @param  maxSize 最大成员数量
     * @return 检查结果
     */
    private String checkMemberScopeSize(int maxSize, int maxMemberSize, TemplateType templateType, TemplateDim templateDim){
        // Three rules; the first match wins. Non-ORG page dimensions, and non-PERIOD column
        // dimensions of non-detail templates, may have at most maxSize members. Expanded column
        // dimensions of detail templates may have at most maxMemberSize. Example with 100 and 31:
        // a detail template's expanded column with 40 members fails, a non-expanded one with 40
        // passes. Row dimensions are never limited here.
        List<Long> memberScope = templateDim.getMemberScope();
        if(templateDim.getLocation() == DimLocation.PAGE && templateDim.getDimType() != DimensionType.ORG
                && memberScope.size()>maxSize){
            return String.format(
                    ResManager.loadKDString("“%1$s”、“%2$s”的维度成员数量不可超过“%3$s”个，请确认后再操作。",
                            "TemplateService_16", "tmc-fpm-business"),
                            RowColType.getName(templateDim.getLocation().getNumber()), templateDim.getDimensionName(),
                            maxSize);
        } else if(templateType != TemplateType.DETAIL && templateDim.getLocation() == DimLocation.COL && templateDim.getDimType() != DimensionType.PERIOD
                && memberScope.size() > maxSize){
            return String.format(
                    ResManager.loadKDString("“%1$s”、“%2$s”的维度成员数量不可超过“%3$s”个，请确认后再操作。",
                            "TemplateService_17", "tmc-fpm-business"),
                            RowColType.getName(templateDim.getLocation().getNumber()), templateDim.getDimensionName(),
                            maxSize);
        } else if(templateType == TemplateType.DETAIL && templateDim.getLocation() == DimLocation.COL && templateDim.isExpand()
                && memberScope.size() > maxMemberSize){
            return String.format(
                    ResManager.loadKDString("“%1$s”、“%2$s”的维度成员数量不可超过“%3$s”个，请确认后再操作。",
                            "TemplateService_18", "tmc-fpm-business"),
                            RowColType.getName(templateDim.getLocation().getNumber()), templateDim.getDimensionName(),
                            maxMemberSize);
        }
        return CHECK_SUCCESS;
    }

    /**
     * Applies a dragged layout. For detail templates, the column list is rebuilt from the layout's
     * column entries plus the existing detail fields, then renumbered. For fixed templates, each
     * of the page, row and column lists is emptied when its part of the layout changed, and the
     * new layout replaces the old one. Other template types are returned unchanged.
     */
    @Override
    public FpmOperateResult<ReportTemplate> updateDimLayout(ReportTemplate template, TemplateLayout layout) {

        TemplateType templateType = template.getTemplateType();
        if(TemplateType.DETAIL == templateType){
            //用于比较，获取原来的数据（拖拽位置，维设置）
            Map<Long, TemplateDim> dimMap = template.getAllTemplateDim()
                    .stream()
                    .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
            //明细表模板设置好维度布局
            template.setDimLayout(layout);
            // Only the column entries of the new layout are read, since detail templates keep main
            // dimensions on columns. dimMap was built before setDimLayout and still describes the
            // old dimensions; toMap there needs each dimension id to appear once.
            List<TemplateLayout.LayoutInfo> layoutInfoList = layout.getColLayout();
            //列模板维度
            List<TemplateDim> colDimList = template.getColDimList();
            List<TemplateDim> finalColDimList = colDimList
                    .stream()
                    .filter(TemplateDim::isDetailDim)
                    .collect(Collectors.toList());
            //如果布局中有展开的维度，默认将“计划金额”字段项置为不可见
            Optional<TemplateDim> planAmountColOpt = finalColDimList.stream().filter(item -> item.getDimensionName().equals(DetailDimTypeEnum.PLAN_AMOUNT.getName())).findFirst();
            // Any expanded layout column hides the plan amount detail field. The field is matched
            // by display name, not by detail type, and nothing here switches it back to visible.
            if(planAmountColOpt.isPresent()){
                TemplateDim planAmountColDim = planAmountColOpt.get();
                Optional<TemplateLayout.LayoutInfo> first = layoutInfoList.stream().filter(TemplateLayout.LayoutInfo::isExpand).findFirst();
                if(first.isPresent()){
                    planAmountColDim.setVisible(false);
                }
            }
            //计划日期的序号排在布局维度之前
            Optional<TemplateDim> planDateColOpt = finalColDimList.stream().filter(item -> item.getDimensionName().equals(DetailDimTypeEnum.PLAN_DATE.getName())).findFirst();
            // With n layout columns, plan date gets -n. After sorting, that places it after the
            // subject (-1-n) and before the other layout dimensions.
            if(planDateColOpt.isPresent()){
                TemplateDim planDateColDim = planDateColOpt.get();
                planDateColDim.setSequence(-layoutInfoList.size());
            }
            // Walking backwards and inserting at index 0 keeps the layout order at the front of
            // the list. Subject gets -1-n and the column at index i gets i+1-n. Example with
            // layout [A, SUBJECT, C]: C=0, SUBJECT=-4, A=-2 and plan date -3, so sorting gives
            // SUBJECT, plan date, A, C, then the detail fields by their current sequence.
            for (int i = layoutInfoList.size()-1; i >= 0; i--) {
                TemplateLayout.LayoutInfo layoutInfo = layoutInfoList.get(i);
                TemplateDim templateDim = new TemplateDim();
                Long dimensionId = layoutInfo.getDimensionId();
                templateDim.setDimensionId(layoutInfo.getDimensionId());
                templateDim.setDimensionName(layoutInfo.getDimensionName());
                templateDim.setLevel(layoutInfo.getLevel());
                templateDim.setDetailDim(false);
                templateDim.setLocation(DimLocation.COL);
                templateDim.setVisible(layoutInfo.isVisible());
                templateDim.setExpand(layoutInfo.isExpand());
                // Expand members from the layout become the scope. When that is empty, the old
                // scope is reused only if the dimension existed before and was already at the same
                // location.
                templateDim.setMemberScope(layoutInfo.getExpandMembers());
                //将旧的类型属性放在新的布局上
                TemplateDim dbTemplateDim = dimMap.get(dimensionId);
                if(Objects.nonNull(dbTemplateDim)){
                    templateDim.setDimType(dbTemplateDim.getDimType());
                }
                //成员范围为空时，沿用位置未变的原维度成员范围
                if (EmptyUtil.isEmpty(templateDim.getMemberScope()) && dimMap.containsKey(layoutInfo.getDimensionId())) {
                    TemplateDim oldTemplateDim = dimMap.get(dimensionId);
                    if (oldTemplateDim.getLocation() == templateDim.getLocation()) {
                        templateDim.setMemberScope(oldTemplateDim.getMemberScope());
                    }
                }
                // The subject dimension is recognised by display name equal to
                // DimsionEnums.SUBJECT's name, not by dimension type.
                if(layoutInfo.getDimensionName().equals(DimsionEnums.SUBJECT.getName())){
                    templateDim.setSequence(-1-layoutInfoList.size());
                }
                else{
                    templateDim.setSequence(i+1-layoutInfoList.size());
                }
                finalColDimList.add(0,templateDim);
            }
            //按照序号排序
            finalColDimList = finalColDimList.stream().sorted(Comparator.comparingInt(TemplateDim::getSequence)).collect(Collectors.toList());
            //设置序号
            for (int i=0; i < finalColDimList.size(); i++) {
                // Renumbers 1..n after the stable sort, so stored sequences are dense again and
                // match the display order.
                finalColDimList.get(i).setSequence(i+1);
            }
            template.setColDimList(finalColDimList);
        }else if(TemplateType.FIXED == templateType){
            //判断维度拖拽后，页面维是否有变换
            List<TemplateLayout.LayoutInfo> oldPageList = template.getDimLayout().getPageLayout();
            List<TemplateLayout.LayoutInfo> newPageList = layout.getPageLayout();
            // compareBean returns true when the page layout changed. The page dimension list is
            // then replaced with a new empty list, so page members must be chosen again.
            Boolean pageChange = compareBean(oldPageList,newPageList);
            if(pageChange){
                template.setPageDimList(new ArrayList<>(0));
            }

            //判断维度拖拽后，行维是否有变换
            List<TemplateLayout.LayoutInfo> oldRowList = template.getDimLayout().getRowLayout();
            List<TemplateLayout.LayoutInfo> newRowList = layout.getRowLayout();
            Boolean rowChange = compareBean(oldRowList,newRowList);
            if(rowChange){
                // Row and column lists are cleared in place instead of replaced. Any other holder
                // of those list references also sees them emptied.
                template.getRowDimList().clear();
            }

            //判断维度拖拽后，列维是否有变换
            List<TemplateLayout.LayoutInfo> oldColList = template.getDimLayout().getColLayout();
            List<TemplateLayout.LayoutInfo> newColList = layout.getColLayout();
            Boolean colChange = compareBean(oldColList,newColList);
            if(colChange){
                template.getColDimList().clear();
            }

            //覆盖对应的布局信息
            template.setDimLayout(layout);
        }
        return FpmOperateResult.success(template);
    }


    //维度比较辅助方法
    private Boolean compareBean(List<TemplateLayout.LayoutInfo> oldPageList,List<TemplateLayout.LayoutInfo> newPageList){
        // Compares two layout parts by dimension id. A shorter new list counts as changed.
        // Otherwise both are sorted by id and the first old.size() pairs are compared with
        // DispersionAnalysisUtils.isChange, stopping at the first difference. Example: old [1,2]
        // against new [1,2,3] compares only 1 with 1 and 2 with 2; an empty old list returns
        // false.
        Boolean isChange = Boolean.FALSE;
        if(oldPageList.size()<= newPageList.size()){
            oldPageList = oldPageList.stream().sorted(Comparator.comparing(TemplateLayout.LayoutInfo::getDimensionId)).collect(Collectors.toList());
            newPageList = newPageList.stream().sorted(Comparator.comparing(TemplateLayout.LayoutInfo::getDimensionId)).collect(Collectors.toList());
            for (int i = 0; i <oldPageList.size(); i++) {
                TemplateLayout.LayoutInfo newLayout = newPageList.get(i);
                TemplateLayout.LayoutInfo oldLayout = oldPageList.get(i);
                isChange = DispersionAnalysisUtils.isChange(newLayout, oldLayout);
                if(isChange){
                    return isChange;
                }
            }
            return isChange;
        }else{
            //维度减少时认为发生变化
            isChange= Boolean.TRUE;
            return isChange;
        }
    }

    /***
     * 判断是否为自定义维
     */
    private boolean isCustomDim(DimensionType dimensionType) {
        // Everything except ORG, CURRENCY, PERIOD and SUBJECTS counts as custom, including METRIC
        // and SETTLEMENT_TYPE.
        if(DimensionType.ORG == dimensionType || DimensionType.CURRENCY == dimensionType
                || DimensionType.PERIOD == dimensionType || DimensionType.SUBJECTS == dimensionType) {
            return false;
        }
        return true;
    }

    /**
     * 校验汇总模板维度成员范围
     * 编拍主体为固定成员时，按布局限制数量：列维 100，一级行维*二级行维 10000，页面维 20
     * @return 校验成功/错误信息
     */
    private String checkOrgMember(ReportTemplate template, TemplateDim orgDim, List<Long> memberScope) {
        // Only an ORG dimension whose scope type is fixed members is limited. Any other dimension
        // or scope type passes.
        if (orgDim.getDimType() != DimensionType.ORG) {
            return CHECK_SUCCESS;
        }
        if (orgDim.getScopeType() != TemplateDimMemScopeType.FIXED_MEMBER) {
            return CHECK_SUCCESS;
        }
        // 获取其维度布局
        switch (orgDim.getLocation()) {
            case COL: {
                // 列维度只能拥有100个成员
                if (getSize(memberScope) > 100) {
                    return ResManager.loadKDString("保存预览失败，列维“编报主体”成员数量不可超过100个，请确认成员范围。",
                            "TemplateService_19", "tmc-fpm-business");
                }
                break;
            }
            case ROW: {
                List<TemplateDim> rowDimList = template.getRowDimList();
                // The row rule applies only with exactly two row dimensions and uses their scopes,
                // not the ORG scope. multi treats an empty level as 1. Example: 150 by 0 gives 150
                // and passes, while 150 by 80 gives 12000 and fails.
                if (CollectionUtils.isEmpty(rowDimList) || rowDimList.size() != 2) {
                    break;
                }
                // 得到一级和二级的数量
                TemplateDim levelOneRow = rowDimList.get(0);
                TemplateDim levelTwoRow = rowDimList.get(1);
                if (multi(getSize(levelOneRow.getMemberScope()), getSize(levelTwoRow.getMemberScope())) > 10000) {
                    return ResManager.loadKDString("保存预览失败，一级行维成员数量*二级行维成员数量应小于或等于10000，请确认成员范围。",
                            "TemplateService_20", "tmc-fpm-business");
                }
                break;
            }
            case PAGE: {
                // On the page, ORG may hold at most 20 members; 21 fails.
                if (getSize(memberScope) > 20) {
                    return ResManager.loadKDString("保存预览失败，“页面维”中“编报主体”成员数量不可超过20个，请确认成员范围。",
                            "TemplateService_21", "tmc-fpm-business");
                }
                break;
            }
        }
        return CHECK_SUCCESS;
    }

    /**
     * 校验统计分析模板
     * 1. 统计分析模板需包含主表模板的所有维度
     * 2. 限制统计分析模板的个数 默认10张，超过限制为校验失败
     * 3. 主表模板的主体维度选择成员为固定成员时，
     * 统计分析模板主体维度成员不能大于主表模板主体维度成员范围
     * @param template 模板
     * @param orgDim 编拍主体维度
     * @param system 体系
     * @return 检验信息 没有错误信息为校验成功
     */
    private String checkStatAnalysisTemplate(ReportTemplate template, TemplateDim orgDim, FundPlanSystem system) {
        // Without linked statistical analysis templates there is nothing to check.
        List<ReportTemplate> statAnalysisTemplateList = template.getStatAnalysisTemplateList();
        if(EmptyUtil.isEmpty(statAnalysisTemplateList)){
            return CHECK_SUCCESS;
        }
        // Maps all system dimensions by id. The name lookup below expects every dimension in the
        // main template's layout to exist in the system.
        Map<Long, Dimension> dimMap = system.getDimList().stream()
                .collect(Collectors.toMap(Dimension::getId, Function.identity()));
        // Every dimension in the main template's layout must also be in each analysis template's
        // layout. The first analysis template missing any is reported, with all its missing names
        // joined by a full-width comma.
        List<Long> templateDims = template.getDimLayout().getDimLayoutInfoList().stream()
                .map(TemplateLayout.LayoutInfo::getDimensionId).collect(Collectors.toList());
        for(ReportTemplate analysisTemplate : statAnalysisTemplateList){
            Set<Long> statAnalysisTemplateDims = analysisTemplate.getDimLayout().getDimLayoutInfoList().stream()
                    .map(TemplateLayout.LayoutInfo::getDimensionId)
                    .collect(Collectors.toSet());
            String dimNameStr = templateDims.stream()
                    .filter(item -> !statAnalysisTemplateDims.contains(item))
                    .map(item -> dimMap.get(item).getName())
                    .collect(Collectors.joining("，"));
            if(StringUtils.isNotEmpty(dimNameStr)){
                return  String.format(ResManager.loadKDString("“保存并预览”失败，关联统计分析模板“%1$s”缺少“%2$s”维度。",
                        "TemplateService_22", "tmc-fpm-business"), analysisTemplate.getName(), dimNameStr);
            }
        }

        // The count is checked only after every template passed the dimension test. Eleven
        // templates where one lacks a dimension therefore report the dimension first.
        if(statAnalysisTemplateList.size() > STAT_ANALYSIS_TEMPLATE_MAX_COUNT){
            return String.format(ResManager.loadKDString("保存预览失败，关联统计分析模板的数量不能超过“%1$s”张。",
                    "TemplateService_23", "tmc-fpm-business"), STAT_ANALYSIS_TEMPLATE_MAX_COUNT);
        }
        // The ORG containment rule below applies only when the main template's ORG uses fixed
        // members.
        TemplateDimMemScopeType scopeType = orgDim.getScopeType();
        if (scopeType != TemplateDimMemScopeType.FIXED_MEMBER) {
            return CHECK_SUCCESS;
        }
        for (ReportTemplate statTem : statAnalysisTemplateList) {
            List<TemplateDim> allTemplateDim = statTem.getAllTemplateDim();
            // Each analysis template must have an ORG dimension and use fixed members too. Its ORG
            // scope must lie within the main template's. Example: main scope [1,2,3] accepts [1,3]
            // and rejects [1,4].
            TemplateDim orgTemDim = allTemplateDim.stream()
                    .filter(templateDim -> DimensionType.ORG == templateDim.getDimType())
                    .findFirst().get();
            TemplateDimMemScopeType dimScopeType = orgTemDim.getScopeType();
            if(dimScopeType != TemplateDimMemScopeType.FIXED_MEMBER){
                return String.format(
                        ResManager.loadKDString(
                                "保存预览失败，主表模板“%1$s”编报主体成员范围类型为“固定成员”，关联统计分析模板编报主体的维度成员范围类型也只能是“固定成员”。",
                                "TemplateService_24", "tmc-fpm-business"),
                        template.getName());
            }
            List<Long> statMemberScope = orgTemDim.getMemberScope();
            List<Long> memberScope = orgDim.getMemberScope();
            if (!memberScope.containsAll(statMemberScope)) {
                return String.format(
                        ResManager.loadKDString(
                                "保存预览失败，关联统计分析模板“%1$s”的编报主体成员范围未在主表的维度成员范围之内，请确认统计报表模板的相关配置后，再修改汇总主表模板。",
                                "TemplateService_25", "tmc-fpm-business"),
                        statTem.getName());
            }
        }
        return CHECK_SUCCESS;
    }

    /**
     * 校验汇总模板：主表的统计分析模板，以及编报主体的成员范围
     * @param templateParamDTO 模板参数信息
     * @return 校验信息
     */
    private String checkForSumPlan(TemplateParamDTO templateParamDTO, FundPlanSystem system) {
        ReportTemplate template = templateParamDTO.getTemplate();
        TemplateUseType templateUse = template.getTemplateUse();
        if (templateUse != TemplateUseType.SUMMARY) {
            return CHECK_SUCCESS;
        }
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // A summary template is expected to have an ORG dimension, since findFirst().get() is
        // used.
        TemplateDim orgDim = allTemplateDim.stream().filter(templateDim ->
                templateDim.getDimType() == DimensionType.ORG).findFirst().get();
        List<Long> memberScope = orgDim.getMemberScope();

        //校验统计分析模板
        if (template.isMainTable()) {
            // Only main tables carry statistical analysis links. That check runs before the ORG
            // member limits and returns first.
            String message = checkStatAnalysisTemplate(template, orgDim, system);
            if (EmptyUtil.isNoEmpty(message)) {
                return message;
            }
        }
        String errMessage = checkOrgMember(template, orgDim, memberScope);
        if (EmptyUtil.isNoEmpty(errMessage)) {
            return errMessage;
        }
        return CHECK_SUCCESS;
    }

    /**
     * 校验模板是否可以进行发布/分配
     * 主要包含校验参考指标、统计分析模板、汇总方案以及上下级模板之间的维度对比
     * @param templateParamDTO 模板参数信息
     * @return 校验信息
     */
    @Override
    public String checkForReleaseOrAssign(TemplateParamDTO templateParamDTO) {
        // Save and other operations skip all of these checks.
        String opKey = templateParamDTO.getOpKey();
        if (!Objects.equals(opKey, "releaseop")
                && !Objects.equals(opKey, "assignop")) {
            return CHECK_SUCCESS;
        }

        // 校验参考指标
        ReportTemplate template = templateParamDTO.getTemplate();
        // The reference metric rule applies to main and sub templates alike. Everything after it
        // is for main tables only.
        String msg = checkValidReferenceMetric(template);
        if (EmptyUtil.isNoEmpty(msg)) {
            return msg;
        }
        if (!template.isMainTable()) {
            return CHECK_SUCCESS;
        }

        //预校验，如果预校验失败，直接返回结果
        msg = this.preCheckForRelease(templateParamDTO);
        if (EmptyUtil.isNoEmpty(msg)) {
            return msg;
        }

        // Before dispatching, the DTO gets its check type and an unformatted message.
        // formatErrorMsg later fills the placeholders in the order that type needs. PLANING uses
        // org, lower template, summary template; SUMMARY uses summary template, org, lower
        // template.
        TemplateUseType templateUse = template.getTemplateUse();
        switch (templateUse) {
            case PLANING:
                templateParamDTO.setType(TemplateParamDTO.CheckType.PLANING.getValue());
                templateParamDTO.setErrMsg(ResManager.loadKDString("当前分配编报主体“%1$s”对应模板“%2$s”的维度组合数量（非隐藏维度）小于上级已分配的汇总模板“%3$s”的维度组合，请确认所分配模板的配置信息或分配范围。",
                        "TemplateService_26", "tmc-fpm-business"));
                return this.checkReleaseForPlanning(templateParamDTO);

            case SUMMARY:
                templateParamDTO.setType(TemplateParamDTO.CheckType.SUMMARY.getValue());
                templateParamDTO.setErrMsg(ResManager.loadKDString("上级汇总模板“%1$s”的维度组合数量（非隐藏维度）不可多于下属编报主体“%2$s”所分配的模板“%3$s”的维度组合，请确认所分配模板的配置信息。",
                        "TemplateService_27", "tmc-fpm-business"));
                return this.checkReleaseForSummary(templateParamDTO);

            // Template uses other than planning and summary pass.
            default:
                return CHECK_SUCCESS;

        }
    }

    /**
     * 预校验，判断是否允许发布
     * @return 校验信息
     */
    private String preCheckForRelease(TemplateParamDTO templateParamDTO){
        // Only release has these prerequisites; assignment skips them.
        if (!Objects.equals(templateParamDTO.getOpKey(), "releaseop")) {
            return CHECK_SUCCESS;
        }
        FundPlanSystem system = templateParamDTO.getSystem();
        ReportTemplate template = templateParamDTO.getTemplate();
        //是否已发布
        if (template.isRelease()) {
            return ResManager.loadKDString("已发布的模板不能再发布。", "TemplateService_28", "tmc-fpm-business");
        }
        //填报方式为公式，是否设置公式
        boolean fixed = template.getTemplateType().isFixed();
        // Fixed templates only. Accounts with a formula input type and an empty formula fail. Only
        // the first such account is reported, and only when its subject member is found; otherwise
        // the check falls through.
        if(fixed){
            List<TemplateAccountSetting> formulaEmptySetting = template.getAccountSettings()
                    .stream().filter(item -> Objects.nonNull(item.getInputType()))
                    .filter(item -> ReportInputType.isFormula(item.getInputType().getNumber()))
                    .filter(item -> StringUtils.isEmpty(item.getFormula()))
                    .collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(formulaEmptySetting)){
                Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
                TemplateAccountSetting setting = formulaEmptySetting.get(0);
                DimMember member = subjectDim.getDimMemberById(setting.getAccountMemId());
                if(Objects.nonNull(member)){
                    String msg = ResManager.loadKDString(
                            "发布失败，公式项计划科目“%1$s”尚未设置公式表达式，请先在“计划科目”完善公式配置，然后在模板中重选计划科目，且“科目属性设置”中适用公式值不为空时，方可发布。",
                            "TemplateService_45", "tmc-fpm-business");
                    return String.format(msg, member.getName());
                }
            }
        }
        //使用方式为汇总，则判断是否有统计分析模板是否已发布

        TemplateUseType templateUse = template.getTemplateUse();
        // Summary templates: all linked analysis templates must be released, then all must be
        // enabled, then preCheckSumPlan runs.
        if(templateUse==TemplateUseType.SUMMARY){
            List<ReportTemplate> statAnalysisTemplateList = template.getStatAnalysisTemplateList();
            Optional<ReportTemplate> first = statAnalysisTemplateList.stream().filter(rt -> !rt.isRelease()).findFirst();
            if(first.isPresent()){
                ReportTemplate statAnalysisTemplate = first.get();
                return
                        String.format(
                                ResManager.loadKDString("发布失败，主表模板“%1$s，%2$s”关联的统计分析模板“%3$s %4$s”尚未发布，请确认后再发布。",
                                        "TemplateService_29", "tmc-fpm-business"),
                                template.getNumber(), template.getName(),
                                statAnalysisTemplate.getNumber(), statAnalysisTemplate.getName());
            }

            //使用方式为‘汇总’的汇总主表前置校验是否有统计分析模板是不可用
            Optional<ReportTemplate> disable = statAnalysisTemplateList.stream().filter(rt -> !rt.isEnable()).findFirst();
            if(disable.isPresent()){
                ReportTemplate statAnalysisTemplate = disable.get();
                return
                        String.format(
                                ResManager.loadKDString(
                                        "发布失败，主表模板“%1$s”、“%2$s”关联的统计分析模板“%3$s”、“%4$s”非“可用”状态，请确认后再发布。",
                                        "TemplateService_30", "tmc-fpm-business"),
                                template.getNumber(), template.getName(),
                                statAnalysisTemplate.getNumber(), statAnalysisTemplate.getName());
            }
            return preCheckSumPlan(templateParamDTO);
        }

        return CHECK_SUCCESS;
    }

    /**
     * 前置校验汇总方案是否可以发布
     * 模板分配的编报主体，在相关汇总方案中都需开启汇总审批节点
     */
    private String preCheckSumPlan(TemplateParamDTO templateParamDTO) {
        // Without sum plan configs, release is allowed.
        List<SumPlanParamConfig> sumPlanParamConfigList = templateParamDTO.getSumPlanParamConfigList();
        if (EmptyUtil.isEmpty(sumPlanParamConfigList)) {
            return CHECK_SUCCESS;
        }
        ReportTemplate template = templateParamDTO.getTemplate();
        List<Long> userIdList = template.getUserIdList();
        Set<Long> reportTypeIdSet = template.getReportTypeList().stream()
                .map(TemplateReportType::getReportTypeId).collect(Collectors.toSet());

        // 过滤不属于主表模板编报类型的汇总方案
        Set<Long> allAuditOrg = sumPlanParamConfigList.stream()
                .filter(sum -> containsAny(reportTypeIdSet, sum.getReportPeriodTypeIdS()))
                .map(SumPlanParamConfig::getConfigInfoList)
                .flatMap(Collection::stream)
                .filter(SumPlanParamConfigInfo::isSumAuditNode)
                .map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toSet());

        // Audit-node orgs are gathered only from sum plans sharing a report type with the
        // template, then intersected with the assigned orgs. The sizes differ when an assigned org
        // is not an audit node. Example: assigned [A,B,C] and audit [A,C,D] leave [A,C], so B is
        // reported.
        allAuditOrg.retainAll(userIdList);

        if (allAuditOrg.size() != userIdList.size()) {
            Set<Long> copy = new HashSet<>(userIdList);
            copy.removeAll(allAuditOrg);
            FundPlanSystem system = templateParamDTO.getSystem();
            Dimension dimension = system.getMainDimensionByDimType(DimensionType.ORG);
            String orgNames = dimension.getAllDimMemberList().stream()
                    .filter(dimMember -> copy.contains(dimMember.getId()))
                    .map(DimMember::getName)
                    .collect(Collectors.joining(","));
            return String.format(ResManager.loadKDString("发布失败，编报主体“%1$s”未开启汇总审批节点，请确认后发布。",
                    "TemplateService_31", "tmc-fpm-business"), orgNames);
        }

        return CHECK_SUCCESS;
    }

    /**
     * Returns true on the first element of target found in source. An empty target gives false.
     */
    private <T> boolean containsAny(Collection<T> source, Collection<T> target) {
        for (T t : target) {
            if (source.contains(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 发布前校验计划编制模板
     * 1. 校验分配的编报主体是否为汇总审核节点
     * 2. 与上级汇总模板进行维度对比检查
     */
    private String checkReleaseForPlanning(TemplateParamDTO templateParamDTO) {
        // Order matters: the audit-node rule, which applies only on release, runs before the
        // dimension comparison with the upper summary templates.
        String msg;
        // 校验是否分配到汇总节点
        msg = this.checkAssignNodeNotSumNode(templateParamDTO);
        if (EmptyUtil.isNoEmpty(msg)) {
            return msg;
        }
        // 获取自己的上级汇总模板列表比较维度数量
        return this.checkUpperTemplateDimCombination(templateParamDTO);
    }


    /**
     * Reuses the summary check in reverse. For each upper relation, the upper summary template
     * becomes the template, and this planning template, with its sub templates and the relation's
     * assigned org, becomes the only down relation. The built DTO sets no upper relations, so the
     * check does not climb further. Type and message are copied, so the planning wording is used.
     */
    private String checkUpperTemplateDimCombination(TemplateParamDTO templateParamDTO) {
        List<TemplateParamDTO.RelationTemplate> upperRelationTemplates = templateParamDTO.getUpperRelationTemplates();
        if (EmptyUtil.isEmpty(upperRelationTemplates)) {
            return CHECK_SUCCESS;
        }
        ReportTemplate template = templateParamDTO.getTemplate();
        for (TemplateParamDTO.RelationTemplate relationTemplate : upperRelationTemplates) {
            ReportTemplate mainTemplate = relationTemplate.getMainTemplate();
            List<ReportTemplate> subTemplate = relationTemplate.getSubTemplate();
            String errorMsg = checkReleaseForSummary(TemplateParamDTO.builder()
                    .downRelationTemplates(Collections.singletonList(new TemplateParamDTO.RelationTemplate(template,
                            templateParamDTO.getSubTemplateList(), relationTemplate.getAssignMemberId())))
                    .template(mainTemplate)
                    .subTemplateList(subTemplate)
                    .type(templateParamDTO.getType())
                    .opKey(templateParamDTO.getOpKey())
                    .system(templateParamDTO.getSystem())
                    .errMsg(templateParamDTO.getErrMsg())
                    .build());
            if (EmptyUtil.isNoEmpty(errorMsg)) {
                return errorMsg;
            }
        }
        return CHECK_SUCCESS;
    }


    /**
     * Only release is checked. Assigning a planning template to an org that is a sum audit node
     * for a shared report type fails.
     */
    private String checkAssignNodeNotSumNode(TemplateParamDTO templateParamDTO) {
        if (!Objects.equals(templateParamDTO.getOpKey(), "releaseop")) {
            return CHECK_SUCCESS;
        }

        ReportTemplate template = templateParamDTO.getTemplate();
        List<TemplateReportType> templateReportTypeList = template.getReportTypeList();

        // 模板的编报类型
        Set<Long> temReportTypeIds = templateReportTypeList.stream()
                .map(TemplateReportType::getReportTypeId)
                .collect(Collectors.toSet());

        // With no assigned orgs, no org can conflict.
        List<Long> userIdList = template.getUserIdList();
        if (CollectionUtils.isEmpty(userIdList)) {
            return CHECK_SUCCESS;
        }

        FundPlanSystem system = templateParamDTO.getSystem();
        Dimension dimension = system.getMainDimensionByDimType(DimensionType.ORG);
        List<ReportPeriodType> reportTypeList = system.getReportTypeList();
        // toMap expects unique report period ids in the system's report type list.
        Map<Long, ReportPeriodType> reportTypeMap = reportTypeList.stream()
                .collect(Collectors.toMap(ReportPeriodType::getReportPeriodId, Function.identity()));
        List<SumPlanParamConfig> sumPlanParamConfigList = templateParamDTO.getSumPlanParamConfigList();
        if (EmptyUtil.isEmpty(sumPlanParamConfigList)) {
            return CHECK_SUCCESS;
        }
        // Reports the first sum plan that shares a report type with the template and has an
        // audit-node org among the assigned ones. Example: plan types [1,2], template types [2,3],
        // audit orgs [A] and assigned [A,B] give an error naming A and report type 2.
        for(SumPlanParamConfig sumPlanParamConfig : sumPlanParamConfigList){
            List<Long> reportTypeIds = sumPlanParamConfig.getReportPeriodTypeIdS();
            Set<Long> reportTypeIdSet = new HashSet<>(reportTypeIds);
            // 汇总方案与模板共有的编报类型
            reportTypeIdSet.retainAll(temReportTypeIds);
            if (reportTypeIdSet.isEmpty()) {
                continue;
            }
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            if(EmptyUtil.isEmpty(configInfoList)){
                continue;
            }
            Set<Long> orgMemberIds = configInfoList
                    .stream()
                    .filter(SumPlanParamConfigInfo::isSumAuditNode)
                    .map(SumPlanParamConfigInfo::getOrgMemberId)
                    .collect(Collectors.toSet());
            orgMemberIds.retainAll(userIdList);
            if (orgMemberIds.isEmpty()) {
                continue;
            }

            String orgMemberName = orgMemberIds.stream()
                    .map(id -> dimension.getDimMemberByDimId(DimMember.class, id))
                    .filter(Objects::nonNull)
                    .map(DimMember::getName)
                    .collect(Collectors.joining(","));

            String reportTypeName = reportTypeIdSet.stream()
                    .map(id -> reportTypeMap.get(id))
                    .filter(Objects::nonNull)
                    .map(ReportPeriodType::getName)
                    .collect(Collectors.joining(","));

            return String.format(
                    ResManager.loadKDString(
                            "发布失败，已分配编报主体“%1$s”在“%2$s”下已开启作为汇总审核节点，不支持为其发布“模板用途=计划编制”的模板，请确认后再操作。",
                            "TemplateService_32", "tmc-fpm-business"),
                    orgMemberName,
                    reportTypeName);
        }

        return CHECK_SUCCESS;
    }



    /**
     * 检验汇总模板发布的问题
     * 1. 与上级汇总模板进行维度对比检查
     * 2. 与下级编报主体分配的模板进行维度对比检查
     */
    private String checkReleaseForSummary(TemplateParamDTO templateParamDTO) {

        // Upper summary templates are compared first, then each down relation in turn.
        List<TemplateParamDTO.RelationTemplate> upperRelationTemplates = templateParamDTO.getUpperRelationTemplates();
        String msg;
        if (EmptyUtil.isNoEmpty(upperRelationTemplates)) {
            // 检验与上级汇总模板的维度组合
            msg = this.checkUpperTemplateDimCombination(templateParamDTO);
            if (EmptyUtil.isNoEmpty(msg)) {
               return msg;
            }
        }

        List<TemplateParamDTO.RelationTemplate> downRelationTemplates = templateParamDTO.getDownRelationTemplates();
        if (EmptyUtil.isEmpty(downRelationTemplates)) {
            return CHECK_SUCCESS;
        }
        ReportTemplate template = templateParamDTO.getTemplate();
        List<ReportTemplate> subTemplateList = templateParamDTO.getSubTemplateList();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();

        Set<Long> allTemplateDimIdSet = allTemplateDim.stream().map(TemplateDim::getDimensionId).
                collect(Collectors.toSet());
        FundPlanSystem system = templateParamDTO.getSystem();
        Dimension dimension = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> subjectDimMemberList = dimension.getAllDimMemberList();
        Map<Long, DimMember> subjectDimMemberMap = subjectDimMemberList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));
        Map<Long, DimMember> orgDimMemberMap = system.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList()
                .stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));


        for (TemplateParamDTO.RelationTemplate relationTemplate : downRelationTemplates) {
            ReportTemplate relMainTemplate = relationTemplate.getMainTemplate();
            List<TemplateDim> relMainALlTemDims = relMainTemplate.getAllTemplateDim();
            // 下级主表模板需包含汇总模板的所有维度
            Set<Long> relMainALlTemDimIdSet = relMainALlTemDims.stream()
                    .map(TemplateDim::getDimensionId)
                    .collect(Collectors.toSet());
            // Every dimension of the summary template must appear on the lower main template. On
            // failure the DTO message is formatted with the summary name, the assigned org and the
            // lower template name.
            if (!relMainALlTemDimIdSet.containsAll(allTemplateDimIdSet)) {
                formatErrorMsg(templateParamDTO, template.getName(),relMainTemplate.getName(),
                        relationTemplate.getAssignMemberId());
                return getErrorMessageByOpType(templateParamDTO);
            }

            // Without summary sub templates, only the main dimension test applies.
            if (EmptyUtil.isEmpty(subTemplateList)) {
                continue;
            }
            // 校验汇总子表与下级模板的维度
            for (ReportTemplate subTemplate : subTemplateList) {
                Set<Long> dimensionIdSet = subTemplate.getAllTemplateDim().stream()
                        .filter(templateDim -> !templateDim.isDetailDim())
                        .map(TemplateDim::getDimensionId)
                        .collect(Collectors.toSet());

                // Sub templates whose non-detail dimension count equals the summary template's
                // dimension count are skipped.
                if (dimensionIdSet.size() == allTemplateDim.size()) {
                    continue;
                }
                // 明细子表：按主表中关联该子表的明细填报科目进行校验
                if (subTemplate.getTemplateType() == TemplateType.DETAIL) {

                    TemplateAccountSetting accountSetting = template.getAccountSettings()
                            .stream()
                            .filter(templateAccountSetting ->
                                    templateAccountSetting.getInputType() == ReportInputType.DETAIL_INPUT
                            ).filter(templateAccountSetting ->
                                    Objects.equals(templateAccountSetting.getChildTemplateId(), (long) subTemplate.getId()))
                            .findFirst()
                            .get();
                    DimMember subjectMem = subjectDimMemberMap.get(accountSetting.getAccountMemId());
                    CheckResult checkResult = checkSubDetail(relationTemplate, subTemplate, subjectMem);
                    if (!checkResult.isSuccess()) {
                        formatErrorMsg(templateParamDTO, subTemplate, checkResult, relationTemplate);
                        return getMessageFromResult(templateParamDTO, orgDimMemberMap, relationTemplate, subTemplate, checkResult);
                    }
                    continue;
                }
                // 固定子表：按关联科目及其子科目逐一校验
                CheckResult checkResult = checkSubFix(template, relationTemplate, subTemplate, subjectDimMemberMap);
                if (!checkResult.isSuccess()) {
                    formatErrorMsg(templateParamDTO, subTemplate, checkResult, relationTemplate);
                    return getMessageFromResult(templateParamDTO, orgDimMemberMap, relationTemplate, subTemplate, checkResult);
                }
            }
        }
        return CHECK_SUCCESS;
    }

    /**
     * Formats only on failure, using the failing lower template name carried by the result.
     */
    private void formatErrorMsg(TemplateParamDTO templateParamDTO,
                           ReportTemplate template,
                           CheckResult checkResult,
                           TemplateParamDTO.RelationTemplate relationTemplate) {
        if (checkResult.isSuccess()) {
            return;
        }
        formatErrorMsg(templateParamDTO, template.getName(), checkResult.getNotSuccessTemplateName(),
                relationTemplate.getAssignMemberId());
    }

    /**
     * Fills the placeholders in the order the check type needs, and the formatted text replaces
     * the DTO message. The org name is empty when the id is not an ORG member.
     */
    private void formatErrorMsg(TemplateParamDTO templateParamDTO, String sumTemplateName,
                           String subLevelTemplateName, Long assignMemberId) {
        FundPlanSystem system = templateParamDTO.getSystem();
        Dimension dimension = system.getMainDimensionByDimType(DimensionType.ORG);
        String errMsg = templateParamDTO.getErrMsg();
        Optional<DimMember> first = dimension.getAllDimMemberList()
                .stream()
                .filter(mem -> Objects.equals(mem.getId(), assignMemberId)).findFirst();
        String name = first.isPresent() ? first.get().getName() : "";

        if (templateParamDTO.getType() == TemplateParamDTO.CheckType.SUMMARY.getValue()) {
            errMsg = String.format(errMsg, sumTemplateName, name, subLevelTemplateName);
        } else {
            errMsg = String.format(errMsg, name, subLevelTemplateName, sumTemplateName);
        }
        templateParamDTO.setErrMsg(errMsg);
    }

    /**
     * Without a preset message, builds the full summary message including the detail; the org id
     * must then be in the map. Otherwise the detail is appended after a full-width comma.
     */
    private String getMessageFromResult(TemplateParamDTO templateParamDTO, Map<Long, DimMember> orgDimMemberMap, TemplateParamDTO.RelationTemplate relationTemplate,
                                        ReportTemplate reportTemplate,
                                        CheckResult checkResult) {
        if (checkResult.isSuccess()) {
            return CHECK_SUCCESS;
        }
        DimMember dimMember = orgDimMemberMap.get(relationTemplate.getAssignMemberId());
        if (EmptyUtil.isEmpty(templateParamDTO.getErrMsg())) {
            String errMsg = String.format(
                    ResManager.loadKDString(
                            "上级汇总模板“%1$s”的维度组合数量（非隐藏维度）不可多于下属编报主体“%2$s”所分配的模板“%3$s”的维度组合，请确认所分配模板的配置信息，详细信息：“%4$s”。",
                            "TemplateService_33", "tmc-fpm-business"),

                    reportTemplate.getName(), dimMember.getName(), checkResult.getNotSuccessTemplateName(),
                    checkResult.getDetailMsg());
            templateParamDTO.setErrMsg(errMsg);
        } else {
            String errMsg = String.format(ResManager.loadKDString("详细信息：%1$s", "TemplateService_34", "tmc-fpm-business"),
                    checkResult.getDetailMsg());
            templateParamDTO.setErrMsg(templateParamDTO.getErrMsg() + "，" + errMsg);
        }
        return getErrorMessageByOpType(templateParamDTO);
    }

    /**
     * Prefixes by operation. A switch on a String needs a non-null opKey. With an empty message,
     * the generic assignment text is returned without the prefix.
     */
    private String getErrorMessageByOpType(TemplateParamDTO templateParamDTO) {
        String errMsg = templateParamDTO.getErrMsg();
        String opKey = templateParamDTO.getOpKey();
        String prefix = "";
        switch (opKey) {
            case "releaseop": {
                prefix = ResManager.loadKDString("发布失败", "TemplateService_35", "tmc-fpm-business");
                prefix += ",";
                break;
            }
            case "assignop": {
                prefix = ResManager.loadKDString("分配失败", "TemplateService_36", "tmc-fpm-business");
                prefix += ",";
                break;
            }
            default: {
                break;
            }
        }
        if (EmptyUtil.isNoEmpty(errMsg)) {
            return prefix + errMsg;
        }
        return ResManager.loadKDString(
                "分配失败，上级汇总模板的维度组合数量（非隐藏维度）不可多于下属编报主体所分配的模板的维度组合，请确认所分配模板的配置信息。",
                "TemplateService_37", "tmc-fpm-business");
    }

    /**
     * 校验汇总固定子表在下级模板中对于科目和维度的影响
     */
    private CheckResult checkSubFix(ReportTemplate mainTemplate, TemplateParamDTO.RelationTemplate relationTemplate,
                                 ReportTemplate subTemplate,
                                 Map<Long, DimMember> subjectDimMemberMap) {
        // 找到主表中关联该固定子表的科目属性
        TemplateAccountSetting templateAccountSetting = mainTemplate.getAccountSettings().stream()
                .filter(as -> Objects.equals(as.getChildTemplateId(), subTemplate.getId()))
                .findFirst()
                .get();
        // The main account linking this fixed sub template must exist, and the sub template must
        // list the same account member. The check covers that account and all its descendants in
        // the sub's account tree.
        List<TemplateAccountSetting> subTemAsList = subTemplate.getAccountSettings();
        TemplateAccountSetting subTemAccountSetting = subTemAsList.stream()
                .filter(as -> Objects.equals(as.getAccountMemId(), templateAccountSetting.getAccountMemId()))
                .findFirst().get();
        // 在固定子表中找到关联科目，包含其子科目
        Set<Long> allNeedCheck = new HashSet<>(8);
        getAllChildId(allNeedCheck, subTemAccountSetting);
        // Accounts outside that subtree are logged and skipped. The first failing account's result
        // is returned.
        for (TemplateAccountSetting subTemAs : subTemAsList) {
            if (!allNeedCheck.contains(subTemAs.getAccountMemId())) {
                LOGGER.info("汇总子表【{}】科目【{}】不是关联主表科目【{}】或子级科目，不校验", subTemplate.getName(), subTemAs.getAccountMemId(), templateAccountSetting.getAccountMemId());
                continue;
            }
            CheckResult result = checkSubDetail(relationTemplate, subTemplate, subjectDimMemberMap.get(subTemAs.getAccountMemId()));
            if (!result.isSuccess()) {
                return result;
            }
        }
        return CheckResult.success();
    }

    /**
     * Depth-first: adds the account, then recurses into its children. The set keeps ids unique.
     */
    private void getAllChildId(Set<Long> allNeedCheck, TemplateAccountSetting templateAccountSetting) {
        allNeedCheck.add(templateAccountSetting.getAccountMemId());
        List<TemplateAccountSetting> children = templateAccountSetting.getChildren();
        if (EmptyUtil.isEmpty(children)) {
            return;
        }
        for (TemplateAccountSetting tas : children) {
            getAllChildId(allNeedCheck, tas);
        }
    }

    /**
     * 校验汇总子表科目在下级模板中的精度维成员范围
     * 1. 科目在下级主表中为明细填报时，与下级明细子表的精度维对比
     * 2. 科目在下级主表中为非明细填报时，与下级主表的精度维对比
     * 3. 科目不在下级主表中时，与下级固定子表的精度维对比
     *
     * @param relationTemplate 关联的模板
     * @param subTemplate      需要检验的子类模板
     * @param subjectMem       科目信息
     * @return 检测结果
     */
    private CheckResult checkSubDetail(TemplateParamDTO.RelationTemplate relationTemplate,
                                 ReportTemplate subTemplate,
                                 DimMember subjectMem
    ) {
        // Three paths, chosen by where the subject sits in the lower main template. The compared
        // dimensions skip SUBJECTS, ORG, PERIOD and CURRENCY, and the lower scope must include
        // every member of the summary scope. Example: summary scope [1,2] against lower [1,2,3]
        // passes, against [1,3] fails.
        ReportTemplate relMainTemplate = relationTemplate.getMainTemplate();
        Optional<TemplateAccountSetting> first = relMainTemplate.getAccountSettings().stream()
                .filter(ts -> Objects.equals(ts.getAccountMemId(), subjectMem.getId()))
                .findFirst();
        List<TemplateDim> subTemplateDimList = subTemplate.getAllTemplateDim()
                .stream().filter(td -> !td.isDetailDim())
                .collect(Collectors.toList());

        String msg = "";
        if (first.isPresent()) {
            // 校验其是否为明细填报
            TemplateAccountSetting relTemplateAs = first.get();
            // Detail input: the lower sub template whose id equals the account's child template id
            // must exist. A dimension missing from it fails before any scope comparison.
            if (relTemplateAs.getInputType() == ReportInputType.DETAIL_INPUT) {
                // 获取下级明细子表的信息
                ReportTemplate relSubReportTemplate = relationTemplate.getSubTemplate()
                        .stream()
                        .filter(rt -> Objects.equals((long) rt.getId(), relTemplateAs.getChildTemplateId()))
                        .findFirst()
                        .get();
                Map<Long, TemplateDim> relSubTemplateDimMap = relSubReportTemplate.getAllTemplateDim()
                        .stream().filter(td -> !td.isDetailDim())
                        .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
                for (TemplateDim subTemDim : subTemplateDimList) {
                    // 只校验精度维度，跳过科目、编报主体、期间、币种
                    if (subTemDim.getDimType() == DimensionType.SUBJECTS || subTemDim.getDimType() == DimensionType.ORG
                            || subTemDim.getDimType() == DimensionType.PERIOD ||
                            subTemDim.getDimType() == DimensionType.CURRENCY) {
                        continue;
                    }
                    Long dimensionId = subTemDim.getDimensionId();
                    List<Long> subMemberScope = subTemDim.getMemberScope(); // 获取汇总子表维度成员范围
                    TemplateDim relSubTemDim = relSubTemplateDimMap.get(dimensionId);
                    if (EmptyUtil.isEmpty(relSubTemDim)) {
                        msg = String.format(
                                ResManager.loadKDString(
                                        "汇总子表“%1$s”明细填报科目“%2$s”存在于下级子表“%3$s”，维度“%4$s”在下级子表中不存在。",
                                        "TemplateService_38", "tmc-fpm-business"),
                                subTemplate.getName(), subjectMem.getName(), relSubReportTemplate.getName(),
                                subTemDim.getDimensionName());
                        LOGGER.info(msg);
                        return CheckResult.failure(msg, subjectMem.getName(), subTemDim.getDimensionName(),
                                relSubReportTemplate.getName());
                    }
                    List<Long> relSubMemberScope = relSubTemDim.getMemberScope(); // 获取下级子表维度范围
                    if (!relSubMemberScope.containsAll(subMemberScope)) {
                        msg = String.format(
                                ResManager.loadKDString(
                                        "汇总子表“%1$s”明细填报科目“%2$s”存在于下级子表“%3$s”，下级子表科目对应的维度“%4$s”的成员组合范围小于汇总子表。",
                                        "TemplateService_39", "tmc-fpm-business"),
                                subTemplate.getName(), subjectMem.getName(), relSubReportTemplate.getName(),
                                subTemDim.getDimensionName());
                        LOGGER.info(msg);
                        return CheckResult.failure(msg, subjectMem.getName(), subTemDim.getDimensionName(),
                                relSubReportTemplate.getName());
                    }
                }
                return CheckResult.success();
            } else {
                // 非明细填报时，与下级主表的精度维对比
                List<TemplateDim> relMainALlTemDims = relMainTemplate.getAllTemplateDim();
                // A dimension missing from the lower main template and one with an empty scope
                // there are both reported as absent.
                Map<Long, TemplateDim> relTemplateDimMap = relMainALlTemDims.stream()
                        .filter(td -> !td.isDetailDim())
                        .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
                for (TemplateDim subTemDim : subTemplateDimList) {
                    if (subTemDim.getDimType() == DimensionType.SUBJECTS || subTemDim.getDimType() == DimensionType.ORG
                            || subTemDim.getDimType() == DimensionType.PERIOD ||
                            subTemDim.getDimType() == DimensionType.CURRENCY) {
                        continue;
                    }

                    Long dimensionId = subTemDim.getDimensionId();
                    TemplateDim relMainTemplateDim = relTemplateDimMap.get(dimensionId);
                    List<Long> memberScope;
                    if (EmptyUtil.isEmpty(relMainTemplateDim) || EmptyUtil.isEmpty(memberScope = relMainTemplateDim.getMemberScope())) {
                        msg = String.format(
                                ResManager.loadKDString(
                                        "汇总子表【%1$s】明细填报科目【%2$s】存在于下级主表【%3$s】,非明细填报，维度【%4$s】在下级主表中不存在",
                                        "TemplateService_40", "tmc-fpm-business"),
                                subTemplate.getName(), subjectMem.getName(), relMainTemplate.getName(),
                                subTemDim.getDimensionName());
                        LOGGER.info(msg);
                        return CheckResult.failure(msg, subjectMem.getName(), subTemDim.getDimensionName(),
                                relMainTemplate.getName());
                    } else {
                        // 校验成员组合范围
                        if (!memberScope.containsAll(subTemDim.getMemberScope())) {
                            msg = String.format(
                                    ResManager.loadKDString(
                                            "汇总子表“%1$s”明细填报科目“%2$s”存在于下级主表“%3$s”，非明细填报，维度“%4$s”的成员组合范围小于汇总子表。",
                                            "TemplateService_41", "tmc-fpm-business"),
                                    subTemplate.getName(), subjectMem.getName(), relMainTemplate.getName(),
                                    subTemDim.getDimensionName());
                            LOGGER.info(msg);
                            return CheckResult.failure(msg, subjectMem.getName(), subTemDim.getDimensionName(),
                                    relMainTemplate.getName());
                        }
                    }
                }
                return CheckResult.success();
            }
        }
        // The subject is not on the lower main template, so the lower fixed sub templates are
        // searched instead.
        return checkDetailInRelSubFixTemPlate(relationTemplate, subTemplate, subjectMem, subTemplateDimList);
    }

    /**
     * 校验不在下级主表中的科目，在下级固定子表中的精度维度成员范围
     */
    private CheckResult checkDetailInRelSubFixTemPlate(TemplateParamDTO.RelationTemplate relationTemplate,
                                                 ReportTemplate subTemplate, DimMember subjectMem,
                                                 List<TemplateDim> subTemplateDimList) {

        // Only lower fixed sub templates that carry the subject are compared. The first such
        // template decides the result, since success is returned right after it. Detail sub
        // templates and templates without the subject are skipped; when none qualifies, the result
        // is success.
        String msg;
        // 获取下级的固定子表，若存在该科目则比较其精度维的成员范围
        for (ReportTemplate relSubTemplate : relationTemplate.getSubTemplate()) {
            if (relSubTemplate.getTemplateType() == TemplateType.DETAIL) {
                LOGGER.info("固定子表【{}】科目【{}】不在主表中，当前下级明细表【{}】是否包含此科目，都不校验", subTemplate.getName(), subjectMem.getName(), relSubTemplate.getName());
                continue;
            } else {
                List<TemplateAccountSetting> relSubAccountSettings = relSubTemplate.getAccountSettings();
                if (CollectionUtils.isEmpty(relSubAccountSettings)) {
                    LOGGER.info("固定子表【{}】科目【{}】不在主表科目范围中，当前下级子表【{}】为明细表，跳过", subTemplate.getName(), subjectMem.getName(), relSubTemplate.getName());
                    continue;
                }
                Optional<TemplateAccountSetting> relSubAsOptional = relSubAccountSettings.stream()
                        .filter(as -> Objects.equals(as.getAccountMemId(), subjectMem.getId()))
                        .findFirst();
                if (!relSubAsOptional.isPresent()) {
                    LOGGER.info("固定子表【{}】科目【{}】不在主表科目范围中，当前下级子表【{}】为固定表，科目范围不包含此表科目，跳过", subTemplate.getName(), subjectMem.getName(), relSubTemplate.getName());
                    continue;
                }
                Map<Long, TemplateDim> relSubAllTemplateDimMap = relSubTemplate.getAllTemplateDim().stream()
                        .filter(td -> !td.isDetailDim()).collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
                for (TemplateDim subTemDim : subTemplateDimList) {
                    if (subTemDim.getDimType() == DimensionType.SUBJECTS || subTemDim.getDimType() == DimensionType.ORG
                            || subTemDim.getDimType() == DimensionType.PERIOD ||
                            subTemDim.getDimType() == DimensionType.CURRENCY) {
                        continue;
                    }

                    Long dimensionId = subTemDim.getDimensionId();
                    TemplateDim relSubTemplateDim = relSubAllTemplateDimMap.get(dimensionId);
                    List<Long> memberScope;
                    if (EmptyUtil.isEmpty(relSubTemplateDim) || EmptyUtil.isEmpty(memberScope = relSubTemplateDim.getMemberScope())) {
                        msg = String.format(
                                ResManager.loadKDString(
                                        "汇总固定子表“%1$s”科目“%2$s”不在下级主表科目范围中，当前下级子表“%3$s”为固定表，存在同样的科目，但不存在维度“%4$s”。",
                                        "TemplateService_42", "tmc-fpm-business"),
                                subTemplate.getName(), subjectMem.getName(), relSubTemplate.getName(),
                                subTemDim.getDimensionName());
                        LOGGER.info(msg);
                        return CheckResult.failure(msg, subjectMem.getName(), subTemDim.getDimensionName(),
                                relSubTemplate.getName());
                    } else {
                        // 校验成员组合范围
                        if (!memberScope.containsAll(subTemDim.getMemberScope())) {
                            msg = String.format(
                                    ResManager.loadKDString(
                                            "汇总固定子表“%1$s”科目“%2$s”不在主表科目范围中，当前下级子表“%3$s”为固定表，存在同样的科目，维度“%4$s”的成员范围不大于固定汇总子表的维度成员范围。",
                                            "TemplateService_43", "tmc-fpm-business"),
                                    subTemplate.getName(), subjectMem.getName(), relSubTemplate.getName(),
                                    subTemDim.getDimensionName());
                            LOGGER.info(msg);
                            return CheckResult.failure(msg, subjectMem.getName(), subTemDim.getDimensionName(),
                                    relSubTemplate.getName());
                        }
                    }
                }
            }
            return CheckResult.success();
        }
        return CheckResult.success();
    }

    /**
     * 获取集合的大小
     * @param collection 集合
     * @return 大小
     */
    private <T> int getSize(Collection<T> collection) {
        // Null and empty both count as 0.
        return CollectionUtils.isEmpty(collection) ? 0 : collection.size();
    }

    /**
     * Zero counts as an absent level. Examples: (0,5) gives 5, (3,4) gives 12, (0,0) gives 0.
     */
    private int multi(int size1, int size2) {
        if (size1 == 0) {
            return size2;
        } else {
            if (size2 == 0) {
                return size1;
            } else {
                return size1 * size2;
            }
        }
    }

    /**
     * 校验参考指标是否有效
     * 参考期间的参考指标中选择了计算指标时，还需要选择其依赖的基础指标
     * @param reportTemplate 报表模板
     * @return 校验信息
     */
    private String checkValidReferenceMetric(ReportTemplate reportTemplate) {
        // For each report type with reference metrics, the base metric types needed by ANALYSE
        // formulas must be selected as BASE members. It passes only if at least one BASE member is
        // selected and covers the need. A list with no BASE member fails even when no formula
        // needs one. Example: a formula needing two base types with only one selected fails.
        for (TemplateReportType templateReportType : reportTemplate.getReportTypeList()) {
            List<MetricMember> metricMembers = templateReportType.getReferencePosList();
            if (EmptyUtil.isEmpty(metricMembers)) {
                continue;
            }
            // 获取计算指标所需要的基础指标
            Set<TemplateMetricType> needBaseMetricTypeSet = metricMembers.stream()
                    .filter(member -> member.getMetricType() == MetricMemberTypeEnum.ANALYSE)
                    .map(MetricMember::getValStr)
                    .filter(kd.bos.dataentity.utils.StringUtils::isNotEmpty)
                    .map(MetricValueUtils::splitFormulaBaseMetricType)
                    .flatMap(Collection::stream)
                    .map(MetricValueUtils::switchType)
                    .collect(Collectors.toSet());

            // 获取已选基础指标
            Set<TemplateMetricType> selectedBaseMetricTypeSet = metricMembers.stream()
                    .filter(member -> member.getMetricType() == MetricMemberTypeEnum.BASE)
                    .map(MetricMember::getTemplateMetricType)
                    .collect(Collectors.toSet());

            if (!selectedBaseMetricTypeSet.isEmpty()
                    && selectedBaseMetricTypeSet.containsAll(needBaseMetricTypeSet)) {
                continue;
            }
            return ResManager.loadKDString("保存失败，参考期间的参考指标中若含计算类的指标成员，需要将对应的计算因子基础度量也选择上。",
                    "TemplateService_44", "tmc-fpm-business");
        }
        return CHECK_SUCCESS;
    }

    /**
     * 按编报类型获取报表期间成员，并回填到模板期间维的成员范围
     * @param system 系统
     * @param reportTemplate 模板
     * @param reportPeriodType 编报类型
     * @return 期间列表
     */
    public List<PeriodMember> buildPeriodMemberInfo(FundPlanSystem system, ReportTemplate reportTemplate,
                                                    ReportPeriodType reportPeriodType, Long periodMemberId) {
        // Throws a business exception instead of returning when the report type is missing.
        if (reportPeriodType == null) {
            throw new KDBizException(ResManager.loadKDString("体系中未查询到编报类型。", "ReportService_4",
                    "tmc-fpm-business"));
        }
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);

        List<PeriodMember> reportPeriodMemList = getReportPeriodMemList(system, reportPeriodType,
                reportTemplate.isRelease(), periodMemberId);
        // An empty period list is returned as is and leaves the template unchanged. A template
        // without a period layout returns null.
        if (org.apache.commons.collections.CollectionUtils.isEmpty(reportPeriodMemList)) {
            return reportPeriodMemList;
        }

        TemplateLayout.LayoutInfo periodLayoutInfo = reportTemplate.getTemplateLayoutInfoByDimId(periodDim.getId());
        if (periodLayoutInfo == null) {
            return null;
        }

        List<TemplateDim> templateDimList;
        // PERIOD must be on rows or columns; a page placement throws.
        if (periodLayoutInfo.getDimLocation() == DimLocation.ROW) {
            templateDimList = reportTemplate.getRowDimList();
        } else if (periodLayoutInfo.getDimLocation() == DimLocation.COL) {
            templateDimList = reportTemplate.getColDimList();
        } else {
            throw new KDBizException(ResManager.loadKDString("期间不能设置为页面维。",
                    "ReportService_5", "tmc-fpm-business"));
        }

        TemplateDim periodTemplateDim = null;
        // Detail templates find the period dimension by id. Fixed templates use the layout level
        // as a 1-based index into the row or column list. Example: period at column level 2 gives
        // colDimList.get(1).
        if (reportTemplate.getTemplateType() == TemplateType.DETAIL) {
            periodTemplateDim = templateDimList.stream().filter(item -> periodLayoutInfo.getDimensionId()
                    .equals(item.getDimensionId())).findFirst()
                    .get();
        } else {
            periodTemplateDim = templateDimList.get(periodLayoutInfo.getLevel() - 1);
        }
        List<Long> periodMemberIdList = reportPeriodMemList.stream().map(DimMember::getId).collect(Collectors.toList());
        // Overwrites the period dimension's scope with the selected period ids, in start-date
        // order.
        periodTemplateDim.setMemberScope(periodMemberIdList);
        return reportPeriodMemList;
    }

    /**
     * 获取报表期间成员列
     *
     * @param system           体系
     * @param reportPeriodType 编报类型
     * @return 期间成员列表
     */
    public List<PeriodMember> getReportPeriodMemList(FundPlanSystem system,
                                                     ReportPeriodType reportPeriodType, boolean isTemplateRelease,
                                                     Long periodMemberId) {
        if (reportPeriodType == null) {
            throw new KDBizException(ResManager.loadKDString("体系中未查询到编报类型。", "ReportService_4",
                    "tmc-fpm-business"));
        }
        Date currentTime = new Date();
        List<PeriodMember> reportPeriodMemList = system.getPeriodMemberList(reportPeriodType);

        // Finds the chosen period once so each candidate can be compared with its start date. If
        // the id is not in the list, the filter drops every period.
        final Optional<PeriodMember> first = reportPeriodMemList
                .stream().filter(o -> o.getId().equals(periodMemberId)).findFirst();

        // Without a chosen period, keeps enabled periods when the template is released, or else
        // those starting now or later. With one, keeps enabled periods starting on or after it.
        // Sorted by start date; a rolling type keeps the first rollNum (three when rollNum is 3),
        // others keep only one.
        reportPeriodMemList = reportPeriodMemList.stream()
                .filter(o -> {
                    // 未指定期间：可用且（模板已发布或期间未开始）
                    if (periodMemberId == null || periodMemberId == 0L) {
                        return o.isEnable() && (isTemplateRelease || currentTime.compareTo(o
                                .getStartDate()) <= 0);
                    }
                    // 指定期间：从该期间开始的可用期间
                    return first.isPresent() && o.getStartDate().compareTo(first.get()
                            .getStartDate()) >= 0 && o.isEnable();
                })
                .sorted(Comparator.comparing(PeriodMember::getStartDate))
                .limit(reportPeriodType.isRoll() ? reportPeriodType.getRollNum() : 1)
                .collect(Collectors.toList());
        return reportPeriodMemList;
    }






    /**
     * Outcome of one sub-template dimension check. A failure carries the detail message plus the
     * subject, dimension and lower template names used to build the error text.
     */
    public static class CheckResult {
        /**
         * 是否检验成功
         */
        private boolean success;

        /**
         * 未成功的科目名称
         */
        private String notSuccessSubjectName;

        /**
         * 未成功的科目维度名称
         */
        private String notSuccessDimName;


        /**
         * 未成功的模板名称
         */
        private String notSuccessTemplateName;

        /**
         * 具体错误信息
         */
        private String detailMsg;

        public CheckResult() {
        }

        public CheckResult(boolean success) {
            this.success = success;
        }

        public CheckResult(boolean success, String detailMsg, String notSuccessSubjectName,
                           String notSuccessDimName, String notSuccessTemplateName) {
            this.success = success;
            this.detailMsg = detailMsg;
            this.notSuccessSubjectName = notSuccessSubjectName;
            this.notSuccessDimName = notSuccessDimName;
            this.notSuccessTemplateName = notSuccessTemplateName;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getNotSuccessSubjectName() {
            return notSuccessSubjectName;
        }

        public void setNotSuccessSubjectName(String notSuccessSubjectName) {
            this.notSuccessSubjectName = notSuccessSubjectName;
        }

        public String getNotSuccessDimName() {
            return notSuccessDimName;
        }

        public void setNotSuccessDimName(String notSuccessDimName) {
            this.notSuccessDimName = notSuccessDimName;
        }

        public String getNotSuccessTemplateName() {
            return notSuccessTemplateName;
        }

        public void setNotSuccessTemplateName(String notSuccessTemplateName) {
            this.notSuccessTemplateName = notSuccessTemplateName;
        }

        /**
         * A passing result carries only the flag; all names and the detail message stay null.
         */
        public static CheckResult success() {
            return new CheckResult(true);
        }

        /**
         * Builds a failing result; formatErrorMsg reads templateName and getMessageFromResult
         * reads detailMsg.
         */
        public static CheckResult failure(String detailMsg, String subjectName, String dimName, String templateName) {
            return new CheckResult(false, detailMsg, subjectName,
                    dimName, templateName);
        }

        public String getDetailMsg() {
            return detailMsg;
        }

        public void setDetailMsg(String detailMsg) {
            this.detailMsg = detailMsg;
        }
    }
}
