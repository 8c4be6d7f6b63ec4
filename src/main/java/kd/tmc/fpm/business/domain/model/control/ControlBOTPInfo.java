/*
 * One bill on a bill conversion chain: id, entry id, entity type and level. ControlBOTPHelper lists
 * the source or target bills of a bill this way, and the trace id manager takes the trace id of the
 * nearest (lowest level) source bill that has one.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

/**
 * 单据转换链路上的一张单据：id、分录id、实体类型及所在层级
 */
public class ControlBOTPInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long entryId;
    private String entityType;
    private int level;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}

