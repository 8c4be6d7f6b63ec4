/*
 * A summary configuration (fpm_summaryconfig, or a saved snapshot of one) of a fund plan system:
 * the enable flag, the report types it applies to (none means all) and the org nodes of its summary
 * tree. Summary, audit and offset jobs look up which orgs sum up into which through it.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 汇总方案参数配置：适用的编报类型及各组织节点
 */
public class SumPlanParamConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private Long systemId;
    private boolean enable;
    private List<Long> reportPeriodTypeIdS = new ArrayList<>(4);
    private List<SumPlanParamConfigInfo> configInfoList = new ArrayList<>(16);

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

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public List<Long> getReportPeriodTypeIdS() {
        return reportPeriodTypeIdS;
    }

    public void setReportPeriodTypeIdS(List<Long> reportPeriodTypeIdS) {
        this.reportPeriodTypeIdS = reportPeriodTypeIdS;
    }

    public List<SumPlanParamConfigInfo> getConfigInfoList() {
        return configInfoList;
    }

    public void setConfigInfoList(List<SumPlanParamConfigInfo> configInfoList) {
        this.configInfoList = configInfoList;
    }
}

