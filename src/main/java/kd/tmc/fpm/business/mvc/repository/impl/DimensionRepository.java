/*
 * Reads fund plan systems, dimensions and members from fpm_bodysysmanage, fpm_dimension and
 * fpm_member and turns them into the domain model with DimensionPOConverter. Dimensions and members
 * belong to a system through their bodysystem field; members to a dimension through dimension.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;

/**
 * Each public load runs one query for the dimensions, then one for the members of all of them
 * through convert.
 */
public class DimensionRepository implements IDimensionRepository {

    public static final String DIMENSION = "fpm_dimension";
    public static final String MEMBER = "fpm_member";

    /**
     * Returns null when no system is stored under the id. Otherwise the system is built with all
     * of its dimensions and their members.
     */
    @Override
    public FundPlanSystem loadSystem(Long systemId) {
        DynamicObject bodySys = EntityLoader.loadSingle(BodySystemRepository.ENTITY, systemId);
        if (bodySys == null) {
            return null;
        }
        DynamicObject[] dims = EntityLoader.load(DIMENSION, new QFilter("bodysystem", "=", systemId));
        return DimensionPOConverter.convertToSystem(bodySys, convert(Arrays.asList(dims)));
    }

    @Override
    public List<Dimension> loadMainDimension(List<Long> dimensionIds) {
        // Null or empty ids return an empty list without any query.
        if (EmptyUtil.isEmpty(dimensionIds)) {
            return new ArrayList<>(0);
        }
        return convert(Arrays.asList(EntityLoader.loadByIds(DIMENSION, dimensionIds)));
    }

    @Override
    public List<Dimension> loadMainDimensionBySystemId(Long systemId, DimensionType dimType) {
        QFilter filter = new QFilter("bodysystem", "=", systemId);
        // A null dimType gives every dimension of the system.
        if (dimType != null) {
            filter.and("basedata", "=", dimType.getNumber());
        }
        return convert(Arrays.asList(EntityLoader.load(DIMENSION, filter)));
    }

    @Override
    public Dimension loadDimension(Long dimensionId, DimensionType dimType) {
        DynamicObject dim = EntityLoader.loadSingle(DIMENSION, dimensionId);
        // Returns null both when the dimension is not stored and when its type differs from a
        // non-null dimType.
        if (dim == null || (dimType != null && !dimType.getNumber().equals(dim.getString("basedata")))) {
            return null;
        }
        return convert(Collections.singletonList(dim)).get(0);
    }

    /** Converts the dimensions with the members of all of them, loaded in one go. */
    private List<Dimension> convert(List<DynamicObject> dims) {
        if (dims.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<Long> dimIds = dims.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> membersByDim = Arrays.stream(EntityLoader.load(MEMBER, new QFilter("dimension", "in", dimIds)))
                .collect(Collectors.groupingBy(m -> m.getLong("dimension.id")));
        return dims.stream().filter(Objects::nonNull)
                .map(d -> DimensionPOConverter.convertToDimension(d, membersByDim.getOrDefault(d.getLong("id"), new ArrayList<>(0))))
                .collect(Collectors.toList());
    }
}
