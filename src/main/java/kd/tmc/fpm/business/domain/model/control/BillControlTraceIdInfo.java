/*
 * One row of fpm_controltraceinfo: it ties a business bill (id and entity type) to the control
 * trace id under which that bill's plan execution records are kept. ControlRepository reads and
 * saves these rows, and ControlTraceIdInfo gathers the new ones.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

/**
 * 单据的控制追溯id（fpm_controltraceinfo）
 */
public class BillControlTraceIdInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long businessBillId;
    private String entityType;
    private Long controlTraceId;

    public BillControlTraceIdInfo() {
    }

    public BillControlTraceIdInfo(Long id, Long businessBillId, String entityType, Long controlTraceId) {
        this.id = id;
        this.businessBillId = businessBillId;
        this.entityType = entityType;
        this.controlTraceId = controlTraceId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getBusinessBillId() {
        return businessBillId;
    }

    public void setBusinessBillId(Long businessBillId) {
        this.businessBillId = businessBillId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Long getControlTraceId() {
        return controlTraceId;
    }

    public void setControlTraceId(Long controlTraceId) {
        this.controlTraceId = controlTraceId;
    }
}

