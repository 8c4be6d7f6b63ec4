/*
 * Reads the detail control basis of one control strategy (which may be null). For a subject that is
 * controlled by detail items, getOptionalDimIds gives all its basis dimension ids and
 * getDetailDimIds only those of detail dimensions; both give a new empty set otherwise.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * 一个控制策略下各科目的明细控制基准维度
 */
public class DetailControlInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private ControlStrategy controlStrategy;

    public DetailControlInfo() {
    }

    public DetailControlInfo(ControlStrategy controlStrategy) {
        this.controlStrategy = controlStrategy;
    }

    private List<ControlStrategyDetail.DetailControlBasis> getBasisList(Long subjectId) {
        ControlStrategyDetail detail = controlStrategy == null ? null : controlStrategy.getDetailBySubjectId(subjectId);
        if (detail == null || !Boolean.TRUE.equals(detail.getDetailControl()) || detail.getDetailControlBasisList() == null) {
            return Collections.emptyList();
        }
        return detail.getDetailControlBasisList();
    }

    /**
     * 科目按明细项控制时参与控制的全部基准维度id（可变的新集合）
     */
    public Set<Long> getOptionalDimIds(Long subjectId) {
        Set<Long> result = new HashSet<>(8);
        getBasisList(subjectId).forEach(basis -> result.add(basis.getDimensionId()));
        return result;
    }

    /**
     * 科目的控制基准中属于明细维度的维度id（可变的新集合）
     */
    public Set<Long> getDetailDimIds(Long subjectId) {
        Set<Long> result = new HashSet<>(8);
        getBasisList(subjectId).stream()
                .filter(basis -> basis.getDimensionType() == DimensionType.DETAILDIM)
                .forEach(basis -> result.add(basis.getDimensionId()));
        return result;
    }

    public ControlStrategy getControlStrategy() {
        return controlStrategy;
    }

    public void setControlStrategy(ControlStrategy controlStrategy) {
        this.controlStrategy = controlStrategy;
    }
}

