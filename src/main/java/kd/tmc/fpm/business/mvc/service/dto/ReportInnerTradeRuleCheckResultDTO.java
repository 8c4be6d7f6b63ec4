/*
 * Returns a rule check's outcome: a forceControlAmt flag and the ReportInnerTradePoolMatchDataDTO
 * rows found, each set separately by the caller.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

public class ReportInnerTradeRuleCheckResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * False until setForceControlAmt(true) is called, while matchResultList stays null rather than
     * empty until it is set.
     */
    private  boolean forceControlAmt;

    private List<ReportInnerTradePoolMatchDataDTO> matchResultList;

    public boolean isForceControlAmt() {
        return forceControlAmt;
    }

    public void setForceControlAmt(boolean forceControlAmt) {
        this.forceControlAmt = forceControlAmt;
    }

    public List<ReportInnerTradePoolMatchDataDTO> getMatchResultList() {
        return matchResultList;
    }

    public void setMatchResultList(List<ReportInnerTradePoolMatchDataDTO> matchResultList) {
        this.matchResultList = matchResultList;
    }
}
