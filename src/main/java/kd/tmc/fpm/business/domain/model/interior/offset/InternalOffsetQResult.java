/*
 * Holds one result row of an internal offset query: ids for the row, its report and report period,
 * plus dimension ids, template dimensions, dimension values and a list of InnerCancelInfo entries.
 * Every setter stores the passed reference as is, so callers and this object share the same lists.
 */
package kd.tmc.fpm.business.domain.model.interior.offset;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class InternalOffsetQResult implements Serializable {

    private Long id;

    private Long reportId;

    private Long reportPeriodId;

    /**
     * Nothing in this class ties the sizes or order of dimIdList, dimList and dimValList together;
     * any pairing by index is left to the code that fills them.
     */
    private List<Long> dimIdList;

    private List<TemplateDim> dimList;

    private List<Object> dimValList;

    private List<InnerCancelInfo> innerCancelInfoList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public List<Long> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<Long> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public List<Object> getDimValList() {
        return dimValList;
    }

    public List<TemplateDim> getDimList() {
        return dimList;
    }

    public void setDimList(List<TemplateDim> dimList) {
        this.dimList = dimList;
    }

    public void setDimValList(List<Object> dimValList) {
        this.dimValList = dimValList;
    }

    public List<InnerCancelInfo> getInnerCancelInfoList() {
        return innerCancelInfoList;
    }

    public void setInnerCancelInfoList(List<InnerCancelInfo> innerCancelInfoList) {
        this.innerCancelInfoList = innerCancelInfoList;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }
}
