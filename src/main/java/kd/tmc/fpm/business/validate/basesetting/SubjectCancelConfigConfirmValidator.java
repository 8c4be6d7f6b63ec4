/*
 * Checks a subject configuration before it is confirmed. Subject members of the body system named
 * on the first entity are loaded and turned into SubjectInfo nodes, each holding every ancestor
 * id. Each entity's rows are walked in order. A subject repeated on a later row is reported with
 * both 1-based row numbers. A subject on the same branch as an accepted earlier row, as ancestor
 * or descendant, is reported by name. SubjectInfo and its map builder are also used by the enable
 * check for inner cancel rules.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 科目配置校验（使用重新构建的树型结构进行判断）
 * 同一个分支中的上下级节点不支持同时配置
 */
public class SubjectCancelConfigConfirmValidator extends AbstractTmcBizOppValidator {

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        if (EmptyUtil.isEmpty(dataEntity)) {
            return;
        }
        //先拿到有效的科目数据
        DynamicObject dataDy = dataEntity[0].getDataEntity();
        // The body system of the first entity is applied to every entity in the batch.
        Object bodySysId = dataDy.getLong("bodysysid");
        String parentIdProp = String.join(".", "parent", "id");
        String selectFields = String.join(",", "id", "level", "name", parentIdProp);
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", selectFields,
                new QFilter[]{new QFilter("bodysystem", "=", bodySysId).and("dimtype", "=", DimsionEnums.SUBJECT.getNumber())});
        Map<Long, SubjectInfo> subjectInfoToMap = SubjectInfo.getSubjectInfoToMap(load);
        // With no subjects in the system, no row is checked at all, including the duplicate check.
        if (subjectInfoToMap.isEmpty()) {
            return;
        }
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject entityDataEntity = entity.getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = entityDataEntity.getDynamicObjectCollection("entryentity");
            // Maps a subject pk to the 1-based row where it first appeared. For example, the same
            // subject on rows 2 and 5 gives the message with 2 and 5.
            Map<Object, Integer> exists = new HashMap<>(dynamicObjectCollection.size());
            List<SubjectInfo> subjectInfoList = new ArrayList<>(dynamicObjectCollection.size());
            String message;
            for (int i = 0; i < dynamicObjectCollection.size(); ++i) {
                DynamicObject entry = dynamicObjectCollection.get(i);
                DynamicObject dynamicObject = entry.getDynamicObject("subjectid");
                if (EmptyUtil.isEmpty(dynamicObject)) {
                    continue;
                }
                Object pkValue = dynamicObject.getPkValue();
                if (exists.containsKey(pkValue)) {
                    // 科目重复了
                    addErrorMessage(entity, String.format(ResManager.loadKDString("第%1$s行与第%2$s行科目重复，请确认。", "SubjectCancelConfigConfirmValidator_0", "tmc-fpm-business"),
                            exists.get(pkValue), i + 1));
                } else {
                    exists.put(pkValue, i + 1);
                    SubjectInfo subjectInfo = subjectInfoToMap.get(pkValue);
                    if (subjectInfo == null) {
                        continue;
                    }
                    // Compared only with rows already accepted. A row that conflicts is not added,
                    // so later rows are still judged against the earlier one.
                    SubjectInfo result = subjectInfo.hasSameParentNotSameLevel(subjectInfoList);
                    if (!EmptyUtil.isEmpty(result)) {
                        //同一个分支的，这俩数肯定有包含关系，
                        if (subjectInfo.getParentIds().size() > result.getParentIds().size()) {
                            message = result.getName() + ";" + subjectInfo.getName();
                        } else {
                            message = subjectInfo.getName() + ";" + result.getName();
                        }
                        addErrorMessage(entity, String.format(ResManager.loadKDString("同一个分支的上下级计划科目“%1$s”。",
                                "SubjectCancelConfigConfirmValidator_1", "tmc-fpm-business"), message));
                    } else {
                        subjectInfoList.add(subjectInfo);
                    }
                }
            }
        }
    }


    /**
     * 科目信息，便于比较上下级关系
     */
    static class SubjectInfo {
        private Long id;

        /**
         * 名称
         */
        private String name;

        /**
         * 层级
         */
        private int level;

        /**
         * 父节点
         */
        private Long parentId;


        /**
         * 所有父级节点（便于直接判断，其实和上级重了）
         */
        private Set<Long> parentIds;

        public SubjectInfo() {
            this(0L, "", 0);
        }

        public SubjectInfo(Long id, String name, int level) {
            this(id, name, level, 0L);
        }

        /**
         * The direct parent is put into parentIds at once when EmptyUtil counts it as non-empty.
         * Higher ancestors are added later through addParentId.
         */
        public SubjectInfo(Long id, String name, int level, Long parentId) {
            this.id = id;
            this.name = name;
            this.level = level;
            this.parentId = parentId;
            this.parentIds = new HashSet<>(8);
            if (EmptyUtil.isNoEmpty(parentId)) {
                parentIds.add(parentId);
            }
        }

        public void addParentId(Long parentId) {
            if (EmptyUtil.isNoEmpty(parentId)) {
                parentIds.add(parentId);
            }
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public Long getParentId() {
            return parentId;
        }

        public void setParentId(Long parentId) {
            this.parentId = parentId;
        }

        public Set<Long> getParentIds() {
            return parentIds;
        }

        public void setParentIds(Set<Long> parentIds) {
            this.parentIds = parentIds;
        }

        /**
         * Builds a node from a member row; the primary key is cast to Long and the parent comes
         * from parent.id.
         */
        public static SubjectInfo getSubjectInfoByDynamicObject(DynamicObject subject) {
            String parentIdProp = String.join(".", "parent", "id");
            return new SubjectInfo((Long) subject.getPkValue(), subject.getString("name"),
                    subject.getInt("level"), subject.getLong(parentIdProp));
        }

        /**
         * 比较当前科目信息和传入的科目信息是否存在同一路径中不同级的情况
         *
         * @param subjectInfo 科目信息
         * @return 是否为同一分支的上下级
         */
        public boolean hasSameParentNotSameLevel(SubjectInfo subjectInfo) {
            // Equal levels never clash; repeated ids are caught earlier by the row check.
            // Otherwise the two clash when either one's ancestor set holds the other's id. For
            // example, with A at level 1, B under A and C under B, C's set {B,A} holds A.
            if (this.level == subjectInfo.level) {
                //同一级当然可以
                return false;
            }
            //层级低的找到高的肯定在父级里，好了说明重了
            return this.parentIds.contains(subjectInfo.getId()) ||
                    subjectInfo.getParentIds().contains(this.id);
        }

        /**
         * Returns the first subject in the list that lies on the same branch as this one, or null
         * when the list is empty or nothing matches.
         */
        public SubjectInfo hasSameParentNotSameLevel(List<SubjectInfo> subjectInfoList) {
            if (EmptyUtil.isEmpty(subjectInfoList)) {
                return null;
            }
            Optional<SubjectInfo> first = subjectInfoList.stream().filter(this::hasSameParentNotSameLevel).findFirst();
            return first.orElse(null);
        }


        public static Map<Long, SubjectInfo> getSubjectInfoToMap(DynamicObject[] dynamicObjects) {
            if (EmptyUtil.isEmpty(dynamicObjects)) {
                return Collections.emptyMap();
            }
            // Rows are sorted by ascending level, so a parent's node is normally in the map before
            // its children. addAllParentId can only walk up through nodes already present. For
            // example, C(3)→B(2)→A(1) gives C the set {B,A}.
            List<DynamicObject> subjects = Arrays.stream(dynamicObjects).sorted(Comparator.comparing(dy -> dy.getInt("level")))
                    .collect(Collectors.toList());
            Map<Long, SubjectInfo> subjectInfoMap = new HashMap<>(dynamicObjects.length);
            for (DynamicObject subject : subjects) {
                SubjectInfo subjectInfo = getSubjectInfoByDynamicObject(subject);
                Long id = subjectInfo.getId();
                subjectInfoMap.put(id, subjectInfo);
                Long parentId = subjectInfo.getParentId();
                if (EmptyUtil.isEmpty(parentId)) {
                    // 父为空
                    continue;
                }
                addAllParentId(subjectInfo, parentId, subjectInfoMap);
            }
            return subjectInfoMap;
        }

        /**
         * Recursively climbs one parent at a time, adding each ancestor id. It stops at an empty
         * parent id or at a parent not yet in the map, which is treated as the top.
         */
        private static void addAllParentId(SubjectInfo subjectInfo, Long parentId, Map<Long, SubjectInfo> subjectInfoMap) {
            if (EmptyUtil.isEmpty(parentId)) {
                return;
            }
            if (!subjectInfoMap.containsKey(parentId)) {
                // 父为空 top
                return;
            }
            SubjectInfo parent = subjectInfoMap.get(parentId);
            subjectInfo.addParentId(parent.getId());
            parentId = parent.getParentId();
            addAllParentId(subjectInfo, parentId, subjectInfoMap);
        }
    }
}
