/*
 * Turns the rows of a source-bill query into plain objects: one DynamicObject per row, with one
 * property per queried attribute. A path attribute such as "org.number" becomes the property
 * "org$number" (plain objects hold no references); the map returned beside them tells, for each
 * attribute, the property that holds its value.
 */
package kd.tmc.fpm.business.service.ie.gather.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

public class MetadateDealHelper {

    public static Tuple<DynamicObjectCollection, Map<String, DynamicProperty>> toPlainDynamicObject(DataSet dataSet,
            Set<String> attrs, IntelligentGatherScheme scheme) {
        DynamicObjectType plainType = new DynamicObjectType("plain_" + scheme.getSourceBill());
        Map<String, DynamicProperty> propMap = new LinkedHashMap<>(attrs.size());
        for (String attr : attrs) {
            DynamicProperty property = new DynamicProperty(toPropName(attr), Object.class);
            plainType.addProperty(property);
            propMap.put(attr, property);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(plainType, null);
        try (DataSet ds = dataSet) {
            for (Row row : ds) {
                DynamicObject plain = new DynamicObject(plainType);
                for (Map.Entry<String, DynamicProperty> entry : propMap.entrySet()) {
                    plain.set(entry.getValue().getName(), row.get(entry.getKey()));
                }
                rows.add(plain);
            }
        }
        return new Tuple<>(rows, propMap);
    }

    private static String toPropName(String attr) {
        return attr.replace('.', '$');
    }
}
