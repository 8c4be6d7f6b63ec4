/*
 * Serializable, mutable configuration of one subject pairing within an inner-trade rule: ordered
 * inbound and outbound subject lists, an amount-control flag and a match scheme. The id lists and
 * id sets are transient, so they are lost on serialization and must be set again by the caller
 * afterwards. Nothing here derives them from the order lists, and no setter keeps the two forms in
 * step.
 */
package kd.tmc.fpm.business.domain.model.innertrade;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.business.domain.model.sumplan.InnerRuleSubjectConfig;

public class InnerTradeRuleSubjectConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Capitalized field name; setId assigns to it directly, because the lowercase parameter does
     * not shadow it.
     */
    private Long Id;
    /**
     * Defaults to 0 when never set.
     */
    private int seq;
    private String name;
    private List<InnerRuleSubjectConfig.SubjectOrder> inSubjectOrderList;
    /**
     * Transient, so it is null after deserialization until set again.
     */
    private transient List<Long> inSubjectIds;
    private transient Set<Long> inSubjectIdSet;
    /**
     * Only these order lists, not the derived ids, survive serialization.
     */
    private List<InnerRuleSubjectConfig.SubjectOrder> outSubjectOrderList;
    private transient List<Long> outSubjectIds;
    private transient Set<Long> outSubjectIdSet;
    /**
     * 并表判断是否能勾稽核对金额相等
     */
    private boolean forcedControlAmt;
    /**
     * 精确匹配方案
     */
    private AccurateMatchScheme scheme;
    private String schemeName;

    public Long getId() {
        return Id;
    }

    public void setId(Long id) {
        Id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<InnerRuleSubjectConfig.SubjectOrder> getInSubjectOrderList() {
        return inSubjectOrderList;
    }

    public void setInSubjectOrderList(List<InnerRuleSubjectConfig.SubjectOrder> inSubjectOrderList) {
        this.inSubjectOrderList = inSubjectOrderList;
    }

    public List<InnerRuleSubjectConfig.SubjectOrder> getOutSubjectOrderList() {
        return outSubjectOrderList;
    }

    public void setOutSubjectOrderList(List<InnerRuleSubjectConfig.SubjectOrder> outSubjectOrderList) {
        this.outSubjectOrderList = outSubjectOrderList;
    }

    public boolean isForcedControlAmt() {
        return forcedControlAmt;
    }

    public void setForcedControlAmt(boolean forcedControlAmt) {
        this.forcedControlAmt = forcedControlAmt;
    }

    public AccurateMatchScheme getScheme() {
        return scheme;
    }

    public void setScheme(AccurateMatchScheme scheme) {
        this.scheme = scheme;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public Set<Long> getInSubjectIdSet() {
        return inSubjectIdSet;
    }

    public void setInSubjectIdSet(Set<Long> inSubjectIdSet) {
        this.inSubjectIdSet = inSubjectIdSet;
    }

    public Set<Long> getOutSubjectIdSet() {
        return outSubjectIdSet;
    }

    public void setOutSubjectIdSet(Set<Long> outSubjectIdSet) {
        this.outSubjectIdSet = outSubjectIdSet;
    }

    public List<Long> getInSubjectIds() {
        return inSubjectIds;
    }

    public void setInSubjectIds(List<Long> inSubjectIds) {
        this.inSubjectIds = inSubjectIds;
    }

    public List<Long> getOutSubjectIds() {
        return outSubjectIds;
    }

    public void setOutSubjectIds(List<Long> outSubjectIds) {
        this.outSubjectIds = outSubjectIds;
    }
}
