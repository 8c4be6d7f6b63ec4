/*
 * An auxiliary field a template shows beside the plan (a reference column or a remark field).
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;

/**
 * Held in ReportTemplate's remark entity list and in each TemplateReportType's auxiliary field
 * list; it is Serializable so ReportTemplate.serializeClone can deep-copy it along with the
 * template.
 */
public class AuxiliaryField implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    /**
     * A new field starts enabled until setEnable(false) is called.
     */
    private boolean enable = true;

    /**
     * Null until set; no default use type is chosen.
     */
    private AuxiliaryFieldsUseType useType;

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

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public AuxiliaryFieldsUseType getUseType() {
        return useType;
    }

    public void setUseType(AuxiliaryFieldsUseType useType) {
        this.useType = useType;
    }
}
