/*
 * One row of a bill match rule: the plan dimension, the bill field (and an assisting field) that
 * gives its value, how the value is compared with members (id, number or name) and an optional
 * member mapping from basedata ids to dimension members.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;

/**
 * 匹配映射：维度与单据业务属性的对应，及按名称/编码匹配、成员映射
 */
public class MatchMapping implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long dimId;
    private String bizProp;
    private String assistBizProp;
    private MatchPropType matchPropType;
    private DimMemberMapping dimMapping;

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public String getBizProp() {
        return bizProp;
    }

    public void setBizProp(String bizProp) {
        this.bizProp = bizProp;
    }

    public String getAssistBizProp() {
        return assistBizProp;
    }

    public void setAssistBizProp(String assistBizProp) {
        this.assistBizProp = assistBizProp;
    }

    public MatchPropType getMatchPropType() {
        return matchPropType;
    }

    public void setMatchPropType(MatchPropType matchPropType) {
        this.matchPropType = matchPropType;
    }

    public DimMemberMapping getDimMapping() {
        return dimMapping;
    }

    public void setDimMapping(DimMemberMapping dimMapping) {
        this.dimMapping = dimMapping;
    }
}

