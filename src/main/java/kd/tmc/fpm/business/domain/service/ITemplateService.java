package kd.tmc.fpm.business.domain.service;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.mvc.service.dto.AnalyseTemplateParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;

/**
 * 模板相关处理接口
 */
public interface ITemplateService {

    /**
     * 新增预算模板
     *
     * @param fundPlanSystem 预算系统
     * @param templateInfo   模板信息
     * @return 生成的预算模板
     */
    FpmOperateResult<ReportTemplate> newTemplate(FundPlanSystem fundPlanSystem, TemplateBaseInfo templateInfo);

    /**
     * 模板校验
     *
     * @param templateParamDTO 模板校验参数
     * @return 校验结果
     */
    FpmOperateResult checkTemplate(TemplateParamDTO templateParamDTO);

    /**
     * 校验静态数据批量替换、新增行、新增列时，是否超过限制条数
     *
     * @param analyseTemplateParamDTO 模板相关参数
     * @return 校验结果
     */
    FpmOperateResult<Void> checkStaticsTemplateMaxCellSize(AnalyseTemplateParamDTO analyseTemplateParamDTO);

    /**
     * 更新模板维度布局
     *
     * @param template       模板信息
     * @param templateLayout 模板布局信息
     * @return 修改更新维度布局后的模板
     */
    FpmOperateResult<ReportTemplate> updateDimLayout(ReportTemplate template, TemplateLayout templateLayout);

    /**
     * 发布或分配前校验
     *
     * @param param 模板参数信息
     * @return 报错信息
     */
    String checkForReleaseOrAssign(TemplateParamDTO param);
}
