/*
 * A dimension as a report template uses it: where it sits (page, row, column) and at which level
 * and sequence, which members it shows (its member scope), and how it is displayed. A detail
 * field of a detail template is a template dimension too (detailDim, dimType DETAILDIM).
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;

public class TemplateDim implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimensionId;

    private String dimensionName;

    private DimensionType dimType;

    private DetailDimType detailDimType;

    private DetailDataType detailDataType;

    private boolean detailDim;

    private DimLocation location;

    private int level;

    private int sequence;

    private boolean visible;

    private boolean expand;

    /**
     * Whether the dimension's members are shown with a sum (the parent member's total).
     */
    private boolean includeSum;

    /**
     * Whether the dimension gets a total row.
     */
    private boolean totalRow;

    private boolean defaultSortItem;

    private TemplateDimMemScopeType scopeType;

    private List<Long> memberScope = new ArrayList<>(8);

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    /**
     * The stored type; a detail field without one is DETAILDIM.
     */
    public DimensionType getDimType() {
        if (dimType == null && detailDim) {
            return DimensionType.DETAILDIM;
        }
        return dimType;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }

    public DetailDimType getDetailDimType() {
        return detailDimType;
    }

    public void setDetailDimType(DetailDimType detailDimType) {
        this.detailDimType = detailDimType;
    }

    public DetailDataType getDetailDataType() {
        return detailDataType;
    }

    public void setDetailDataType(DetailDataType detailDataType) {
        this.detailDataType = detailDataType;
    }

    public boolean isDetailDim() {
        return detailDim || dimType == DimensionType.DETAILDIM;
    }

    public void setDetailDim(boolean detailDim) {
        this.detailDim = detailDim;
    }

    /**
     * Whether this is a virtual dimension (one no stored member belongs to).
     */
    public boolean isViDim() {
        DimensionType type = getDimType();
        return type != null && type.isVirtualDim();
    }

    public DimLocation getLocation() {
        return location;
    }

    public void setLocation(DimLocation location) {
        this.location = location;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    public boolean isIncludeSum() {
        return includeSum;
    }

    public void setIncludeSum(boolean includeSum) {
        this.includeSum = includeSum;
    }

    public boolean isTotalRow() {
        return totalRow;
    }

    public void setTotalRow(boolean totalRow) {
        this.totalRow = totalRow;
    }

    public boolean isDefaultSortItem() {
        return defaultSortItem;
    }

    public void setDefaultSortItem(boolean defaultSortItem) {
        this.defaultSortItem = defaultSortItem;
    }

    public TemplateDimMemScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(TemplateDimMemScopeType scopeType) {
        this.scopeType = scopeType;
    }

    /**
     * The live list of member ids the dimension shows, in display order.
     */
    public List<Long> getMemberScope() {
        return memberScope;
    }

    public void setMemberScope(List<Long> memberScope) {
        this.memberScope = memberScope == null ? new ArrayList<>(8) : memberScope;
    }

    @Override
    public String toString() {
        return "TemplateDim{dimensionId=" + dimensionId + ", dimType=" + getDimType() + ", location=" + location + "}";
    }
}
