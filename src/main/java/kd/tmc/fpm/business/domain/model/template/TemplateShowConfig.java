/*
 * Display options of a report template.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;

public class TemplateShowConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Whether summary members are shown with their sums.
     */
    private boolean summaryShow;

    public boolean isSummaryShow() {
        return summaryShow;
    }

    public void setSummaryShow(boolean summaryShow) {
        this.summaryShow = summaryShow;
    }

    /**
     * Whether a detail template shows inflow, outflow and net flow of its subjects as columns.
     */
    private boolean subjectFlowCombine;

    public boolean isSubjectFlowCombine() {
        return subjectFlowCombine;
    }

    public void setSubjectFlowCombine(boolean subjectFlowCombine) {
        this.subjectFlowCombine = subjectFlowCombine;
    }
}
