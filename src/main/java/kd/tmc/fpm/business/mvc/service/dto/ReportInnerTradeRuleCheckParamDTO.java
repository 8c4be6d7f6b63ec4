/*
 * Carries the input of a pool reconciliation run: the VerifyReport list plus fromForm and commit
 * flags, both false unless set.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.VerifyReport;

/**
 * 报表内部交易池对账入参对象
 */
public class ReportInnerTradeRuleCheckParamDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as passed, so the caller and this object share the same list.
     */
    private List<VerifyReport> verifyReports ;

    private boolean fromForm;

    /**
     * Independent of fromForm, so all four combinations of the two flags can be built.
     */
    private boolean commit;

    public List<VerifyReport > getVerifyReports() {
        return verifyReports;
    }

    public void setVerifyReports(List<VerifyReport> verifyReports) {
        this.verifyReports = verifyReports;
    }

    public boolean isFromForm() {
        return fromForm;
    }

    public void setFromForm(boolean fromForm) {
        this.fromForm = fromForm;
    }

    public boolean isCommit() {
        return commit;
    }

    public void setCommit(boolean commit) {
        this.commit = commit;
    }
}
