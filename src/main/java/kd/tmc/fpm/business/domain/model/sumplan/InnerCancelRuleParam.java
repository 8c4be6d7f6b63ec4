/*
 * Carries the filter criteria for looking up inner cancel rules: a system id, lists of rule,
 * organisation, report type, currency and optional dimension member ids, and a flag for filtering
 * disabled rules. It can be filled through the all-args constructor, through the setters, or
 * through the nested builder, whose build() passes every collected value to that constructor.
 * Lists are kept by reference, so this object shares them with whoever supplied them.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.util.Collections;
import java.util.List;

public class InnerCancelRuleParam {

    /**
     * 系统id
     */
    private Long systemId;

    /**
     * Rule ids to match; like the other id lists, it stays null when neither the builder nor a
     * setter assigned it.
     */
    private List<Long> idList;

    /**
     * 组织id
     */
    private List<Long> orgIdList;

    private List<Long> reportTypeIdList;

    private List<Long> currencyIdList;

    /**
     * 可选维度成员
     */
    private List<Long> optionalDimMemIdList;

    /**
     * 是否过滤停用规则
     */
    private boolean filterDisabled;

    /**
     * Leaves every field null and filterDisabled false, unlike the builder, which defaults
     * filterDisabled to true, so callers using this constructor must set the flag themselves.
     */
    public InnerCancelRuleParam() {
    }

    public InnerCancelRuleParam(Long systemId, List<Long> idList,
                                List<Long> orgIdList,
                                List<Long> reportTypeIdList,
                                List<Long> currencyIdList,
                                List<Long> optionalDimMemIdList,
                                boolean filterDisabled) {
        // Lists are assigned as given, not copied, so later changes to a caller's list show
        // through this object.
        this.idList = idList;
        this.systemId = systemId;
        this.orgIdList = orgIdList;
        this.reportTypeIdList = reportTypeIdList;
        this.currencyIdList = currencyIdList;
        this.optionalDimMemIdList = optionalDimMemIdList;
        this.filterDisabled = filterDisabled;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<Long> getOrgIdList() {
        return orgIdList;
    }

    public void setOrgIdList(List<Long> orgIdList) {
        this.orgIdList = orgIdList;
    }

    public List<Long> getReportTypeIdList() {
        return reportTypeIdList;
    }

    public void setReportTypeIdList(List<Long> reportTypeIdList) {
        this.reportTypeIdList = reportTypeIdList;
    }

    public List<Long> getCurrencyIdList() {
        return currencyIdList;
    }

    public void setCurrencyIdList(List<Long> currencyIdList) {
        this.currencyIdList = currencyIdList;
    }

    public List<Long> getOptionalDimMemIdList() {
        return optionalDimMemIdList;
    }

    public void setOptionalDimMemIdList(List<Long> optionalDimMemIdList) {
        this.optionalDimMemIdList = optionalDimMemIdList;
    }

    public boolean isFilterDisabled() {
        return filterDisabled;
    }

    public void setFilterDisabled(boolean filterDisabled) {
        this.filterDisabled = filterDisabled;
    }

    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }

    /**
     * Each call returns a fresh builder, so settings from one parameter never carry over to the
     * next.
     */
    public static InnerCancelRuleParamBuilder builder() {
        return new InnerCancelRuleParamBuilder();
    }


    /**
     * Collects criteria fluently; every setter returns the same builder so calls chain, and a
     * later call for the same field overwrites the earlier one, e.g. orgId(1L) followed by
     * orgIdList(list) keeps only list.
     */
    public static class InnerCancelRuleParamBuilder {
        private Long systemId;

        private List<Long> idList;
        /**
         * 组织id
         */
        private List<Long> orgIdList;

        private List<Long> reportTypeIdList;

        private List<Long> currencyIdList;

        /**
         * 可选维度成员
         */
        private List<Long> optionalDimMemIdList;

        /**
         * 是否过滤停用规则
         */
        private boolean filterDisabled = true;

        public InnerCancelRuleParamBuilder systemId(Long systemId) {
            this.systemId = systemId;
            return this;
        }

        /**
         * Collections.singletonList gives an immutable one-element list, so code that later tries
         * to add to this list gets UnsupportedOperationException; a null orgId becomes a list
         * holding one null.
         */
        public InnerCancelRuleParamBuilder orgId(Long orgId) {
            this.orgIdList = Collections.singletonList(orgId);
            return this;
        }

        public InnerCancelRuleParamBuilder orgIdList(List<Long> orgIdList) {
            this.orgIdList = orgIdList;
            return this;
        }

        public InnerCancelRuleParamBuilder reportTypeId(Long reportTypeId) {
            this.reportTypeIdList = Collections.singletonList(reportTypeId);
            return this;
        }

        public InnerCancelRuleParamBuilder reportTypeIdList(List<Long> reportTypeIdList) {
            this.reportTypeIdList = reportTypeIdList;
            return this;
        }

        public InnerCancelRuleParamBuilder currencyId(Long currencyId) {
            this.currencyIdList = Collections.singletonList(currencyId);
            return this;
        }

        public InnerCancelRuleParamBuilder currencyIdList(List<Long> currencyIdList) {
            this.currencyIdList = currencyIdList;
            return this;
        }

        public InnerCancelRuleParamBuilder optionalDimMemId(Long optionalDimMemId) {
            this.optionalDimMemIdList = Collections.singletonList(optionalDimMemId);
            return this;
        }

        public InnerCancelRuleParamBuilder optionalDimMemIdList(List<Long> optionalDimMemIdList) {
            this.optionalDimMemIdList = optionalDimMemIdList;
            return this;
        }

        /**
         * Only needed to turn filtering off, because the builder's default is true.
         */
        public InnerCancelRuleParamBuilder filterDisabled(boolean filterDisabled) {
            this.filterDisabled = filterDisabled;
            return this;
        }

        public InnerCancelRuleParamBuilder idList(List<Long> idList) {
            this.idList = idList;
            return this;
        }

        /**
         * May be called more than once; every result receives the same list references the builder
         * holds.
         */
        public InnerCancelRuleParam build() {
            return new InnerCancelRuleParam(systemId, idList, orgIdList, reportTypeIdList, currencyIdList, optionalDimMemIdList, filterDisabled);
        }
    }


}
