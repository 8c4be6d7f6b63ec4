/*
 * A bill match rule (fpm_matchrule) of a fund plan system: for one bill entity type, an optional
 * apply condition the bill must meet and the MatchMapping rows that map bill fields to plan
 * dimensions. Control execution and the fetch of bill amounts into reports use it to place bills.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 单据匹配规则：业务单据实体、适用条件及维度映射
 */
public class BillMatchRule implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /** 所属资金计划体系 */
    private Long systemId;
    private String entityType;
    private String applyCondition;
    private List<MatchMapping> mappings = new ArrayList<>(8);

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

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getApplyCondition() {
        return applyCondition;
    }

    public void setApplyCondition(String applyCondition) {
        this.applyCondition = applyCondition;
    }

    public List<MatchMapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<MatchMapping> mappings) {
        this.mappings = mappings;
    }
}

