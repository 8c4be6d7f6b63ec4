/*
 * One source entry row (sourceidentry) of a report: a report data row and a document it came from,
 * compared by value so that a pair is saved once. Summing up records each lower report in the
 * summary rows it adds to.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.Objects;

/**
 * 编制表来源分录（sourceidentry）：报表数据与其来源单据
 */
public class SourceIdEntryData implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long reportDataId;
    private Long sourceDocId;

    public SourceIdEntryData() {
    }

    public SourceIdEntryData(Long reportDataId, Long sourceDocId) {
        this.reportDataId = reportDataId;
        this.sourceDocId = sourceDocId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SourceIdEntryData)) {
            return false;
        }
        SourceIdEntryData that = (SourceIdEntryData) o;
        return Objects.equals(reportDataId, that.reportDataId) && Objects.equals(sourceDocId, that.sourceDocId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(reportDataId, sourceDocId);
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public Long getSourceDocId() {
        return sourceDocId;
    }

    public void setSourceDocId(Long sourceDocId) {
        this.sourceDocId = sourceDocId;
    }
}

