/*
 * An inspection config (fpm_inspection_config): the fund plan system it checks, the inspection
 * scope and whether it is enabled. The log query finds the logs of a system through its enabled
 * configs.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.InspectionScope;

/**
 * 巡检配置（fpm_inspection_config）：所属体系、巡检范围、是否启用
 */
public class InspectionConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private Long systemId;
    private InspectionScope inspectionScope;
    private boolean enable;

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

    public InspectionScope getInspectionScope() {
        return inspectionScope;
    }

    public void setInspectionScope(InspectionScope inspectionScope) {
        this.inspectionScope = inspectionScope;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}

