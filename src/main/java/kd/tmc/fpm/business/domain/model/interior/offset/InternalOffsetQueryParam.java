/*
 * Carries the input of an internal offset query: the system as an id and as a FundPlanSystem, the
 * dimensions to match as ReportDataQParam.DimBaseInfo entries, and rows of dimension values.
 * Setters keep the passed references without copying them.
 */
package kd.tmc.fpm.business.domain.model.interior.offset;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.dataproc.query.ReportDataQParam;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

public class InternalOffsetQueryParam implements Serializable {

    private Long systemId;

    private FundPlanSystem system;

    private List<ReportDataQParam.DimBaseInfo> dimIdList;

    /**
     * Each inner list is one set of values; this class does not check that its length matches
     * dimIdList.
     */
    private List<List<Object>> dimValList;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<ReportDataQParam.DimBaseInfo> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<ReportDataQParam.DimBaseInfo> dimIdList) {
        this.dimIdList = dimIdList;
    }


    public List<List<Object>> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<List<Object>> dimValList) {
        this.dimValList = dimValList;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }
}
