/*
 * Finds basedata records by name. The names expected for each basedata entity are given up front
 * and loaded in one query per entity when that entity is first asked for; a name not given up
 * front is looked up on its own. Several records may share a name, so a list is returned.
 */
package kd.tmc.fpm.business.provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BaseDataByNameProvider {

    private static final String SELECT = "id,number,name";

    private final Map<String, Set<String>> expectedNames = new HashMap<>(8);
    /** entity -> name -> records of that name */
    private final Map<String, Map<String, List<DynamicObject>>> loaded = new HashMap<>(8);

    public BaseDataByNameProvider(Map<String, List<String>> entityAndNameListMap) {
        if (entityAndNameListMap != null) {
            entityAndNameListMap.forEach((entity, names) -> expectedNames.put(entity, new HashSet<>(names)));
        }
    }

    public List<DynamicObject> getBaseDataListByName(String entity, Object name) {
        if (EmptyUtil.isEmpty(entity) || name == null) {
            return new ArrayList<>(0);
        }
        String text = name.toString();
        Map<String, List<DynamicObject>> byName = loaded.computeIfAbsent(entity, e -> query(e, expectedNames.get(e)));
        if (!byName.containsKey(text)) {
            Set<String> single = new HashSet<>(1);
            single.add(text);
            Map<String, List<DynamicObject>> found = query(entity, single);
            byName.put(text, found.getOrDefault(text, new ArrayList<>(0)));
        }
        return new ArrayList<>(byName.get(text));
    }

    private static Map<String, List<DynamicObject>> query(String entity, Set<String> names) {
        Map<String, List<DynamicObject>> byName = new HashMap<>(16);
        if (EmptyUtil.isEmpty(names)) {
            return byName;
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, SELECT, new QFilter[]{new QFilter("name", "in", names)})) {
            byName.computeIfAbsent(row.getString("name"), k -> new ArrayList<>(2)).add(row);
        }
        // names without a record are remembered as empty, so they are not looked up again
        names.forEach(n -> byName.putIfAbsent(n, new ArrayList<>(0)));
        return byName;
    }
}
