/*
 * One business property read from a bill: the property name, its value and, for a basedata
 * property, the basedata id. Match rules turn these into dimension members and amounts.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

/**
 * 单据上一个业务属性的取值（基础资料另记其id）
 */
public class BizProps implements Serializable {
    private static final long serialVersionUID = 1L;

    private String bizProp;
    private Object value;
    private Long baseDataId;

    public String getBizProp() {
        return bizProp;
    }

    public void setBizProp(String bizProp) {
        this.bizProp = bizProp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Long getBaseDataId() {
        return baseDataId;
    }

    public void setBaseDataId(Long baseDataId) {
        this.baseDataId = baseDataId;
    }
}

