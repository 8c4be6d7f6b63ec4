/*
 * Turns fund plan dimensions into dimensions of the data cube. A cube dimension is numbered
 * "D_" + the dimension number; its members are keyed as CommonUtils.getSyncShrekKey gives, each
 * under its parent when the parent is synced with it, else under the dimension itself (the root).
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.olap.model.ShrekDimension;
import kd.tmc.fpm.olap.model.ShrekMember;
import kd.tmc.fpm.olap.utils.ShrekIdUtil;

public class ShrekModelConverter {

    private ShrekModelConverter() {
    }

    /** The cube dimensions of the dimensions of the cube, every member hung under the root or its parent. */
    public static List<ShrekDimension> convertAndFillRoot(String cubeNumber, List<Dimension> dimensions) {
        List<ShrekDimension> result = new ArrayList<>(dimensions.size());
        for (Dimension dimension : dimensions) {
            result.add(convertAndFillRoot(dimension));
        }
        return result;
    }

    private static ShrekDimension convertAndFillRoot(Dimension dimension) {
        ShrekDimension shrekDimension = new ShrekDimension();
        String dimNumber = ShrekIdUtil.getDimNumber(dimension.getNumber());
        shrekDimension.setNumber(dimNumber);
        shrekDimension.setName(dimension.getName());
        // members by key, each once, in tree order
        Map<String, DimMember> members = new LinkedHashMap<>(32);
        for (DimMember member : dimension.getAllDimMemberList()) {
            members.putIfAbsent(CommonUtils.getSyncShrekKey(member), member);
        }
        List<ShrekMember> shrekMembers = new ArrayList<>(members.size());
        members.forEach((key, member) -> {
            DimMember parent = member.getParent();
            String parentKey = parent == null ? null : CommonUtils.getSyncShrekKey(parent);
            boolean parentSynced = parentKey != null && members.containsKey(parentKey) && !parentKey.equals(key);
            shrekMembers.add(new ShrekMember(key, member.getName(), parentSynced ? parentKey : dimNumber));
        });
        shrekDimension.setMemberList(shrekMembers);
        return shrekDimension;
    }
}
