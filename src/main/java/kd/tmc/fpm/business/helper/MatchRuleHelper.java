/*
 * Metadata lookups for match rules: the property that a business field path (such as "period",
 * "entryentity.bizdate" or "org.number") names on a bill entity, following entries and basedata
 * references along the path.
 */
package kd.tmc.fpm.business.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class MatchRuleHelper {

    /**
     * 业务字段的属性，找不到时为 null
     */
    public IDataEntityProperty getFieldType(String bizProp, String entityType) {
        if (EmptyUtil.isEmpty(bizProp) || EmptyUtil.isEmpty(entityType)) {
            return null;
        }
        DynamicObjectType type = MetadataServiceHelper.getDataEntityType(entityType);
        String[] path = bizProp.split("\\.");
        for (int i = 0; i < path.length - 1 && type != null; i++) {
            DynamicProperty property = type.findProperty(path[i]);
            if (property instanceof DynamicCollectionProperty) {
                type = ((DynamicCollectionProperty) property).getItemType();
            } else if (property instanceof BasedataProp) {
                type = MetadataServiceHelper.getDataEntityType(((BasedataProp) property).getBaseEntityId());
            } else {
                type = null;
            }
        }
        return type == null ? null : type.findProperty(path[path.length - 1]);
    }
}
