/*
 * The dimension layout of a report template: one LayoutInfo per dimension, saying whether it sits
 * on the page, on rows or on columns, at which level, and whether it is visible or expanded. The
 * row, column and page parts are read from the one list, each ordered by level.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.TemplateType;

public class TemplateLayout implements Serializable {

    private static final long serialVersionUID = 1L;

    private TemplateType templateType;

    private List<LayoutInfo> dimLayoutInfoList = new ArrayList<>(8);

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public List<LayoutInfo> getDimLayoutInfoList() {
        return dimLayoutInfoList;
    }

    public void setDimLayoutInfoList(List<LayoutInfo> dimLayoutInfoList) {
        this.dimLayoutInfoList = dimLayoutInfoList == null ? new ArrayList<>(8) : dimLayoutInfoList;
    }

    public List<LayoutInfo> getRowLayout() {
        return getLayout(DimLocation.ROW);
    }

    public List<LayoutInfo> getColLayout() {
        return getLayout(DimLocation.COL);
    }

    public List<LayoutInfo> getPageLayout() {
        return getLayout(DimLocation.PAGE);
    }

    /**
     * A new list of the entries at the location, ordered by level (entries without a level last);
     * entries of equal level keep their order.
     */
    public List<LayoutInfo> getLayout(DimLocation location) {
        return dimLayoutInfoList.stream()
                .filter(info -> info.getDimLocation() == location)
                .sorted(Comparator.comparing(LayoutInfo::getLevel, Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
    }

    /**
     * The entry of the dimension, or null.
     */
    public LayoutInfo getLayoutInfo(Long dimensionId) {
        return dimLayoutInfoList.stream().filter(info -> Objects.equals(dimensionId, info.getDimensionId()))
                .findFirst().orElse(null);
    }

    public static class LayoutInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long dimensionId;

        private String dimensionName;

        private DimLocation dimLocation;

        /**
         * 1-based position among the rows or columns; 0 on the page.
         */
        private Integer level;

        private boolean visible;

        private boolean expand;

        /**
         * Members an expanded dimension is laid out with.
         */
        private List<Long> expandMembers = new ArrayList<>(4);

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

        public DimLocation getDimLocation() {
            return dimLocation;
        }

        public void setDimLocation(DimLocation dimLocation) {
            this.dimLocation = dimLocation;
        }

        public Integer getLevel() {
            return level;
        }

        public void setLevel(Integer level) {
            this.level = level;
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

        public List<Long> getExpandMembers() {
            return expandMembers;
        }

        public void setExpandMembers(List<Long> expandMembers) {
            this.expandMembers = expandMembers == null ? new ArrayList<>(4) : expandMembers;
        }
    }
}
