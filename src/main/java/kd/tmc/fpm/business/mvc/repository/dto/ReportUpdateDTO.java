/*
 * Head fields of one report to update in place; a null field leaves the stored value.
 */
package kd.tmc.fpm.business.mvc.repository.dto;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;

/**
 * Carries only the report id and its plan change status; the id selects which stored report is
 * updated.
 */
public class ReportUpdateDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private ReportPlanChangeStatus changeStatus;

    public ReportUpdateDTO() {
    }

    /**
     * Builds a ready update in one call; the no-argument constructor with setters gives the same
     * result field by field.
     */
    public ReportUpdateDTO(Long id, ReportPlanChangeStatus changeStatus) {
        this.id = id;
        this.changeStatus = changeStatus;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ReportPlanChangeStatus getChangeStatus() {
        return changeStatus;
    }

    public void setChangeStatus(ReportPlanChangeStatus changeStatus) {
        this.changeStatus = changeStatus;
    }
}
