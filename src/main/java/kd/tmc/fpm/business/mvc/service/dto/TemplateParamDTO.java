/*
 * A serializable, mutable carrier that moves template query input and output between service
 * layers. It holds the plan system, a main template and its sub-templates, an int query type, an
 * operation key, an error message, summary-plan parameter configs, upward and downward template
 * relations, and an optional cell limit. Callers fill it through setters, the all-arguments
 * constructor, or the nested builder, which passes its collected values to that same constructor.
 * RelationTemplate groups a main template with its sub-templates and an optional member id.
 * CheckType maps two check kinds to fixed int codes.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * Every field starts as null, except type, which starts at 0. No method checks or defaults any of
 * them, so readers must handle nulls themselves.
 */
public class TemplateParamDTO implements Serializable {
    private FundPlanSystem system;
    private ReportTemplate template;
    private List<ReportTemplate> subTemplateList;
    /**
     * Because this is a primitive int, a DTO whose type was never set reads 0, the same as an
     * explicit 0.
     */
    private int type;//模版查询类型
    private String opKey;//操作类型
    private String errMsg;
    private List<SumPlanParamConfig> sumPlanParamConfigList;
    /**
     * Each list entry pairs one main template with its own sub-templates. The upper and lower
     * lists have the same element type, so only the field used tells the direction.
     */
    private List<RelationTemplate> upperRelationTemplates;
    private List<RelationTemplate> downRelationTemplates;

    /**
     * This is boxed on purpose, so null can mean that no limit was supplied, unlike the primitive
     * type field.
     */
    private Integer maxCellSize;

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public ReportTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ReportTemplate template) {
        this.template = template;
    }

    public List<ReportTemplate> getSubTemplateList() {
        return subTemplateList;
    }

    public void setSubTemplateList(List<ReportTemplate> subTemplateList) {
        this.subTemplateList = subTemplateList;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public List<SumPlanParamConfig> getSumPlanParamConfigList() {
        return sumPlanParamConfigList;
    }

    public void setSumPlanParamConfigList(List<SumPlanParamConfig> sumPlanParamConfigList) {
        this.sumPlanParamConfigList = sumPlanParamConfigList;
    }

    public List<RelationTemplate> getUpperRelationTemplates() {
        return upperRelationTemplates;
    }

    public void setUpperRelationTemplates(List<RelationTemplate> upperRelationTemplates) {
        this.upperRelationTemplates = upperRelationTemplates;
    }

    public List<RelationTemplate> getDownRelationTemplates() {
        return downRelationTemplates;
    }

    public void setDownRelationTemplates(List<RelationTemplate> downRelationTemplates) {
        this.downRelationTemplates = downRelationTemplates;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Integer getMaxCellSize() {
        return maxCellSize;
    }

    public void setMaxCellSize(Integer maxCellSize) {
        this.maxCellSize = maxCellSize;
    }

    public TemplateParamDTO() {
    }

    /**
     * Every argument is assigned as given, with no copying and no null check. Lists passed here
     * stay shared with the caller, so later changes on either side show through.
     */
    public TemplateParamDTO(FundPlanSystem system, ReportTemplate template, List<ReportTemplate> subTemplateList, int type, String opKey, String errMsg, List<SumPlanParamConfig> sumPlanParamConfigList, List<RelationTemplate> upperRelationTemplates, List<RelationTemplate> downRelationTemplates, Integer maxCellSize) {
        this.system = system;
        this.template = template;
        this.subTemplateList = subTemplateList;
        this.type = type;
        this.opKey = opKey;
        this.errMsg = errMsg;
        this.sumPlanParamConfigList = sumPlanParamConfigList;
        this.upperRelationTemplates = upperRelationTemplates;
        this.downRelationTemplates = downRelationTemplates;
        this.maxCellSize = maxCellSize;
    }

    /**
     * Each call returns a fresh builder whose fields are all unset: null, or 0 for type.
     */
    public static TemplateParamDTOBuilder builder() {
        return new TemplateParamDTOBuilder();
    }


    /**
     * The builder mirrors the DTO fields one for one. Each setter stores its value and returns the
     * same builder for chaining. Setters may be called in any order, and a repeated call
     * overwrites the earlier value.
     */
    public static class TemplateParamDTOBuilder {
        private FundPlanSystem system;
        private ReportTemplate template;
        private List<ReportTemplate> subTemplateList;
        private int type;//模版查询类型
        private String opKey;//操作类型
        private String errMsg;
        private List<SumPlanParamConfig> sumPlanParamConfigList;
        private List<RelationTemplate> upperRelationTemplates;
        private List<RelationTemplate> downRelationTemplates;
        private Integer maxCellSize;

        public TemplateParamDTOBuilder system(final FundPlanSystem system) {
            this.system = system;
            return this;
        }

        public TemplateParamDTOBuilder template(final ReportTemplate template) {
            this.template = template;
            return this;
        }

        public TemplateParamDTOBuilder subTemplateList(final List<ReportTemplate> subTemplateList) {
            this.subTemplateList = subTemplateList;
            return this;
        }

        public TemplateParamDTOBuilder type(final int type) {
            this.type = type;
            return this;
        }

        public TemplateParamDTOBuilder opKey(final String opKey) {
            this.opKey = opKey;
            return this;
        }

        public TemplateParamDTOBuilder errMsg(final String errMsg) {
            this.errMsg = errMsg;
            return this;
        }

        public TemplateParamDTOBuilder sumPlanParamConfigList(final List<SumPlanParamConfig> sumPlanParamConfigList) {
            this.sumPlanParamConfigList = sumPlanParamConfigList;
            return this;
        }

        public TemplateParamDTOBuilder upperRelationTemplates(final List<RelationTemplate> upperRelationTemplates) {
            this.upperRelationTemplates = upperRelationTemplates;
            return this;
        }

        public TemplateParamDTOBuilder downRelationTemplates(final List<RelationTemplate> downRelationTemplates) {
            this.downRelationTemplates = downRelationTemplates;
            return this;
        }

        public TemplateParamDTOBuilder maxCellSize(final Integer maxCellSize) {
            this.maxCellSize = maxCellSize;
            return this;
        }

        public TemplateParamDTO build() {
            // The arguments must follow the constructor's parameter order exactly. The upper and
            // lower relation lists share a type, so swapping them would still compile but would
            // reverse the direction. Calling build twice gives two DTOs that share the same list
            // references.
            return new TemplateParamDTO(this.system, this.template, this.subTemplateList, this.type, this.opKey, this.errMsg, this.sumPlanParamConfigList, this.upperRelationTemplates, this.downRelationTemplates, this.maxCellSize);
        }
    }

    /**
     * A relation holds one main template, its sub-templates, and an optional member id. Any part
     * left out by the chosen constructor stays null.
     */
    public static class RelationTemplate {
        private ReportTemplate mainTemplate;
        private List<ReportTemplate> subTemplate;
        private Long assignMemberId; //指定维度成员

        public RelationTemplate() {
        }

        public RelationTemplate(ReportTemplate mainTemplate, List<ReportTemplate> subTemplate) {
            this.mainTemplate = mainTemplate;
            this.subTemplate = subTemplate;
        }

        /**
         * This is the only constructor that sets assignMemberId. The others leave it null, so
         * readers of getAssignMemberId must allow for null.
         */
        public RelationTemplate(ReportTemplate mainTemplate, List<ReportTemplate> subTemplate, Long assignMemberId) {
            this.mainTemplate = mainTemplate;
            this.subTemplate = subTemplate;
            this.assignMemberId = assignMemberId;
        }

        /**
         * Here the sub-template list stays null, not empty, so code iterating getSubTemplate must
         * guard against null.
         */
        public RelationTemplate(ReportTemplate mainTemplate) {
            this.mainTemplate = mainTemplate;
        }

        public ReportTemplate getMainTemplate() {
            return mainTemplate;
        }

        public void setMainTemplate(ReportTemplate mainTemplate) {
            this.mainTemplate = mainTemplate;
        }

        public List<ReportTemplate> getSubTemplate() {
            return subTemplate;
        }

        public void setSubTemplate(List<ReportTemplate> subTemplate) {
            this.subTemplate = subTemplate;
        }

        public Long getAssignMemberId() {
            return assignMemberId;
        }

        public void setAssignMemberId(Long assignMemberId) {
            this.assignMemberId = assignMemberId;
        }
    }

    public enum CheckType {

        SUMMARY(0), //汇总
        PLANING(1);//预算

        /**
         * The code is fixed when each constant is created and never changes afterwards: SUMMARY
         * gives 0 and PLANING gives 1.
         */
        private int value;

        CheckType(int type) {
            value = type;
        }

        public int getValue() {
            return value;
        }
    }
}
