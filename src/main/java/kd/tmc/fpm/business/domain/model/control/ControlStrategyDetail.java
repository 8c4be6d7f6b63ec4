/*
 * One subject row of a control strategy: control intensity, control coefficient and whether the
 * subject is controlled by detail items. The nested DetailControlBasis names a dimension (id and
 * type) that detail control takes as its basis.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ControlIntensityType;
import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * 控制策略明细：一个科目的控制强度、控制系数及按明细项控制的基准维度
 */
public class ControlStrategyDetail implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * Subject this row configures; DetailControlInfo fetches a row per subject through
     * ControlStrategy.getDetailBySubjectId before it reads the basis list.
     */
    private Long subjectId;
    private String subjectName;
    private ControlIntensityType controlIntensity;
    private BigDecimal controlCoefficient;
    /**
     * Starts as FALSE rather than null; DetailControlInfo tests it with Boolean.TRUE.equals, so
     * both FALSE and a null set later mean the basis list is ignored and the subject yields empty
     * dimension sets.
     */
    private Boolean detailControl = Boolean.FALSE;
    /**
     * Mutable, starts empty with room for four entries; it is read only when detailControl is
     * TRUE, and DetailControlInfo treats a null list set later as empty.
     */
    private List<DetailControlBasis> detailControlBasisList = new ArrayList<>(4);

    /**
     * 明细控制基准：参与控制的维度
     */
    public static class DetailControlBasis implements Serializable {
        private static final long serialVersionUID = 1L;

        private Long dimensionId;
        /**
         * DetailControlInfo.getDetailDimIds keeps only bases whose type is DETAILDIM, while
         * getOptionalDimIds keeps every basis; for bases (10, DETAILDIM) and (20, another type)
         * they give {10} and {10, 20}.
         */
        private DimensionType dimensionType;

        /**
         * Leaves both fields null; a null id still lands in the sets DetailControlInfo builds,
         * since they are HashSets.
         */
        public DetailControlBasis() {
        }

        public DetailControlBasis(Long dimensionId, DimensionType dimensionType) {
            this.dimensionId = dimensionId;
            this.dimensionType = dimensionType;
        }

        public Long getDimensionId() {
            return dimensionId;
        }

        public void setDimensionId(Long dimensionId) {
            this.dimensionId = dimensionId;
        }

        public DimensionType getDimensionType() {
            return dimensionType;
        }

        public void setDimensionType(DimensionType dimensionType) {
            this.dimensionType = dimensionType;
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public ControlIntensityType getControlIntensity() {
        return controlIntensity;
    }

    public void setControlIntensity(ControlIntensityType controlIntensity) {
        this.controlIntensity = controlIntensity;
    }

    public BigDecimal getControlCoefficient() {
        return controlCoefficient;
    }

    public void setControlCoefficient(BigDecimal controlCoefficient) {
        this.controlCoefficient = controlCoefficient;
    }

    public Boolean getDetailControl() {
        return detailControl;
    }

    public void setDetailControl(Boolean detailControl) {
        this.detailControl = detailControl;
    }

    /**
     * Returns the held list itself, so adding to it changes this row.
     */
    public List<DetailControlBasis> getDetailControlBasisList() {
        return detailControlBasisList;
    }

    public void setDetailControlBasisList(List<DetailControlBasis> detailControlBasisList) {
        this.detailControlBasisList = detailControlBasisList;
    }
}

