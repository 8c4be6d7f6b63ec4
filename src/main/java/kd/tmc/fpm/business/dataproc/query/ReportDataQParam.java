/*
 * Report data query parameters given by dimension: for every dimension to match (its id and type)
 * a list of allowed values, in the same order.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;

public class ReportDataQParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> reportIdList = new ArrayList<>(8);
    private List<DimBaseInfo> dimIdList = new ArrayList<>(8);
    private List<List<Object>> dimValList = new ArrayList<>(8);

    public List<Long> getReportIdList() {
        return reportIdList;
    }

    public void setReportIdList(List<Long> reportIdList) {
        this.reportIdList = reportIdList;
    }

    public List<DimBaseInfo> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<DimBaseInfo> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public List<List<Object>> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<List<Object>> dimValList) {
        this.dimValList = dimValList;
    }

    /**
     * A dimension by its id and type.
     */
    public static class DimBaseInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long id;
        private DimensionType dimType;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public DimensionType getDimType() {
            return dimType;
        }

        public void setDimType(DimensionType dimType) {
            this.dimType = dimType;
        }
    }
}
