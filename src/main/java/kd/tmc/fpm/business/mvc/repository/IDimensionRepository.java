/*
 * Reads fund plan systems with their dimensions and dimension members.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

public interface IDimensionRepository {

    /** The system with all its dimensions, their member trees and its report types. */
    FundPlanSystem loadSystem(Long systemId);

    /** The dimensions with the given ids, each with its member tree. */
    List<Dimension> loadMainDimension(List<Long> dimensionIds);

    /** The dimensions of the system of the given type, each with its member tree. */
    List<Dimension> loadMainDimensionBySystemId(Long systemId, DimensionType dimType);

    /** The dimension with its member tree; null when it does not exist. */
    Dimension loadDimension(Long dimensionId, DimensionType dimType);
}
