/*
 * The base information a new report template is created from.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.Date;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;

/**
 * Carries exactly the values ReportTemplate.fillBaseInfo copies onto a template, since every field
 * here is read there, so a field added here reaches the template only if fillBaseInfo copies it
 * too. Release, enable, copy id and the lists are not part of it and keep the template's own
 * values.
 */
public class TemplateBaseInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Becomes the template's id; ReportTemplate.getCopyId falls back to it when no copy id is set.
     */
    private Long id;

    private String number;

    private String name;

    private Long systemId;

    private TemplateType templateType;

    private TemplateUseType templateUse;

    private AmountUnit amountUnit;

    /**
     * Copied into ReportTemplate's mainTable; as a primitive it is false when never set.
     */
    private boolean mainTable;

    /**
     * The getter and fillBaseInfo pass the Date reference on, so the template and this object
     * share one Date instance, and changing it through either changes both.
     */
    private Date effectiveDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public TemplateUseType getTemplateUse() {
        return templateUse;
    }

    public void setTemplateUse(TemplateUseType templateUse) {
        this.templateUse = templateUse;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }
}
