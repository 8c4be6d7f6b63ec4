/*
 * Query parameters for the inner trade match pool. It extends ReportDataQueryObject with a system
 * id, period ids, a match status list and a flag that limits results to other-side data.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.util.List;

import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.common.enums.InnerTradeMatchStsEnum;

/**
 * @Description; 内部交易匹配池的查询参数信息
 */
public class InnerTradeQueryDTO extends ReportDataQueryObject {

    /**
     * Serial version is fixed at 1 for this subclass, separately from whatever the parent class
     * declares.
     */
    private static final long serialVersionUID = 1L;

    private Long systemId;

    private Long reportTypeId;

    private List<Long> periodIds;

    private List<InnerTradeMatchStsEnum> matchStsEnums;

    /** 是否仅查询匹配池中对方侧数据*/
    private boolean onlySearchOtherSideData;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    /**
     * The inherited getter is overridden to read this class's own reportTypeId field, so reads go
     * through the subclass field.
     */
    @Override
    public Long getReportTypeId() {
        return reportTypeId;
    }

    /**
     * The setter is overridden together with the getter so both use the same field. Overriding
     * only one of them would let a stored value and a read value disagree.
     */
    @Override
    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public List<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(List<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public List<InnerTradeMatchStsEnum> getMatchStsEnums() {
        return matchStsEnums;
    }

    public void setMatchStsEnums(List<InnerTradeMatchStsEnum> matchStsEnums) {
        this.matchStsEnums = matchStsEnums;
    }

    /**
     * False until set, since it is a primitive boolean.
     */
    public boolean isOnlySearchOtherSideData() {
        return onlySearchOtherSideData;
    }

    public void setOnlySearchOtherSideData(boolean onlySearchOtherSideData) {
        this.onlySearchOtherSideData = onlySearchOtherSideData;
    }

}
