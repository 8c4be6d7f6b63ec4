/*
 * Gives the basedata records that dimension member mappings map from (each mapping's main entity,
 * by the main ids of its lines). With preload the records of all mappings are loaded at once when
 * the provider is made; otherwise each entity is loaded when first asked for.
 */
package kd.tmc.fpm.business.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;

public class DimMappingBaseDataProvider {

    private static final String SELECT = "id,number,name";

    /** entity -> main ids its mappings use */
    private final Map<String, Set<Long>> mainIdsByEntity = new HashMap<>(8);
    /** entity -> id -> record */
    private final Map<String, Map<Long, DynamicObject>> loaded = new HashMap<>(8);

    public DimMappingBaseDataProvider(List<DimMemberMapping> dimMemberMappingList, boolean preload) {
        if (dimMemberMappingList != null) {
            for (DimMemberMapping mapping : dimMemberMappingList) {
                if (mapping == null || EmptyUtil.isEmpty(mapping.getMainEntity())) {
                    continue;
                }
                Set<Long> ids = mainIdsByEntity.computeIfAbsent(mapping.getMainEntity(), k -> new LinkedHashSet<>(16));
                mapping.getMappingInfoList().stream().map(MappingInfo::getMainId).filter(Objects::nonNull).forEach(ids::add);
            }
        }
        if (preload) {
            mainIdsByEntity.keySet().forEach(this::records);
        }
    }

    /** The record of the entity with the id; null when none of the mappings uses it or it is gone. */
    public DynamicObject getBaseData(String entity, Long id) {
        return EmptyUtil.isEmpty(entity) || id == null ? null : records(entity).get(id);
    }

    /** The records the lines of the mapping map from, in line order. */
    public List<DynamicObject> getBaseDataList(DimMemberMapping mapping) {
        List<DynamicObject> result = new ArrayList<>(8);
        if (mapping == null) {
            return result;
        }
        for (MappingInfo info : mapping.getMappingInfoList()) {
            DynamicObject record = getBaseData(mapping.getMainEntity(), info.getMainId());
            if (record != null && !result.contains(record)) {
                result.add(record);
            }
        }
        return result;
    }

    private Map<Long, DynamicObject> records(String entity) {
        return loaded.computeIfAbsent(entity, e -> {
            Map<Long, DynamicObject> byId = new HashMap<>(16);
            Set<Long> ids = mainIdsByEntity.get(e);
            if (EmptyUtil.isNoEmpty(ids)) {
                QueryServiceHelper.query(e, SELECT, new QFilter[]{new QFilter("id", "in", ids)})
                        .forEach(row -> byId.put(row.getLong("id"), row));
            }
            return byId;
        });
    }
}
