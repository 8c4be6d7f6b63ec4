/*
 * How a template treats one account (a subjects member): its input type, the formula of a
 * formula account, the child template of a detail-input account on a main table, and the child
 * settings a summary account adds up.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.helper.FormulaHelper;
import kd.tmc.fpm.business.spread.formula.Formula;

import org.apache.commons.lang3.StringUtils;

public class TemplateAccountSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long accountMemId;

    private ReportInputType inputType;

    /**
     * Formula over account ids, such as "[101]+[102]".
     */
    private String formula;

    private Long childTemplateId;

    private List<TemplateAccountSetting> children = new ArrayList<>(4);

    public Long getAccountMemId() {
        return accountMemId;
    }

    public void setAccountMemId(Long accountMemId) {
        this.accountMemId = accountMemId;
    }

    public ReportInputType getInputType() {
        return inputType;
    }

    public void setInputType(ReportInputType inputType) {
        this.inputType = inputType;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public Long getChildTemplateId() {
        return childTemplateId;
    }

    public void setChildTemplateId(Long childTemplateId) {
        this.childTemplateId = childTemplateId;
    }

    public List<TemplateAccountSetting> getChildren() {
        return children;
    }

    public void setChildren(List<TemplateAccountSetting> children) {
        this.children = children == null ? new ArrayList<>(4) : children;
    }

    /**
     * The formula the account's amount is computed by, over account ids: for a summary account
     * the sum of its child settings, for a formula account its formula. Null for any other input
     * type, and for a summary account without children or a formula account without a formula.
     */
    public Formula buildFormulaInfo() {
        if (accountMemId == null) {
            return null;
        }
        if (inputType == ReportInputType.SUMMARY && !children.isEmpty()) {
            List<String> childIds = children.stream().map(TemplateAccountSetting::getAccountMemId)
                    .map(id -> id == null ? null : id.toString()).collect(Collectors.toList());
            return FormulaHelper.generateFormula(accountMemId.toString(), childIds);
        }
        if (inputType == ReportInputType.FORMULA && !StringUtils.isEmpty(formula)) {
            return FormulaHelper.parseSubjectFormula(accountMemId.toString(), formula);
        }
        return null;
    }
}
