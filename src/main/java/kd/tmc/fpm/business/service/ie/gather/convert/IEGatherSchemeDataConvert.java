/*
 * Turns saved smart-collect scheme records ("fpm_smartcollect") into IntelligentGatherScheme
 * models. One entry point loads schemes by primary key. The other loads enabled schemes for a
 * given source bill through the cache. Both drop null records and send each one through convert.
 * convert copies the header fields, the optional batch size, the field-mapping entries and the
 * applicable-org entries. All methods are static and share no state, so they can be called in any
 * order.
 */
package kd.tmc.fpm.business.service.ie.gather.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.model.ApplyOrg;
import kd.tmc.fpm.business.service.ie.gather.model.FieldMapRelation;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;

public class IEGatherSchemeDataConvert {

    /**
     * 获取智能采集方案
     */
    public static List<IntelligentGatherScheme> getSmartCollectScheme(Set<Long> ids){
        // The id set becomes an Object array of primary keys; an empty set gives an empty key
        // array.
        DynamicObject[] schemeDys = TmcDataServiceHelper.load(ids.toArray(new Object[0]),
            MetadataServiceHelper.getDataEntityType("fpm_smartcollect"));
        List<IntelligentGatherScheme> schemes = new ArrayList<>(schemeDys.length);
        // With no records loaded, the empty presized list is returned as is, so callers get an
        // empty list rather than null.
        if (schemeDys.length == 0) {
            return schemes;
        }
        // Null records are filtered out before conversion, so the result holds no null schemes
        // even though convert itself tolerates null.
        schemes = Arrays.stream(schemeDys).filter(Objects::nonNull).map(IEGatherSchemeDataConvert::convert).collect(
            Collectors.toList());
        return schemes;
    }

    /**
     * 通过源单标识加载已启用的方案
     */
    public static List<IntelligentGatherScheme> loadSmartCollectSchemeBySourceBill(String sourceBill){

        // The two filters are combined, so only schemes whose sourcebill equals the argument and
        // whose enable flag is "1" are returned, keyed by primary key.
        Map<Object, DynamicObject> schemeDyMap = BusinessDataServiceHelper.loadFromCache("fpm_smartcollect",
            new QFilter[]{new QFilter("sourcebill", "=", sourceBill),
                new QFilter("enable", "=", "1")});

        // A null or empty map yields a new empty list, never null.
        if (EmptyUtil.isEmpty(schemeDyMap)) {
            return new ArrayList<>(0);
        }
        List<IntelligentGatherScheme> schemes = new ArrayList<>(schemeDyMap.size());
        schemes = schemeDyMap.values().stream().filter(Objects::nonNull).map(IEGatherSchemeDataConvert::convert).collect(
            Collectors.toList());
        return schemes;
    }

    /**
     * 数据对象实体转模型
     * @param smartColSchemeDy 智能采集方案
     * @return 模型
     */
    public static IntelligentGatherScheme convert(DynamicObject smartColSchemeDy) {
        if (smartColSchemeDy == null) {
            return null;
        }
        IntelligentGatherScheme scheme = new IntelligentGatherScheme();
        // The primary key goes through its string form into a Long, so 1001L becomes "1001" and
        // then 1001; a missing key gives 0, and a non-numeric key would make Long.valueOf throw.
        Long id = Optional.ofNullable(smartColSchemeDy.getPkValue()).map(Object::toString).map(Long::valueOf)
            .orElseGet(() -> 0L);
        scheme.setId(id);
        scheme.setName(smartColSchemeDy.getString("name"));
        scheme.setNumber(smartColSchemeDy.getString("number"));
        // Both bill references are dereferenced without a check, so a scheme must have targetbill
        // and sourcebill filled.
        scheme.setTargetBill(smartColSchemeDy.getDynamicObject("targetbill").getString("number"));
        scheme.setSourceBill(smartColSchemeDy.getDynamicObject("sourcebill").getString("number"));
        scheme.setLinkEntity(smartColSchemeDy.getString("linkentity"));
        scheme.setApplyCondiDesc(smartColSchemeDy.getString("applycondition"));
        scheme.setApplyCondi(smartColSchemeDy.getString("saveapplycondition_tag"));
        scheme.setRemark(smartColSchemeDy.getString("remark"));

        // 兼容批量处理数量字段不存在的场景
        if (smartColSchemeDy.getDataEntityType() instanceof BasedataEntityType) {
            BasedataEntityType entityType = (BasedataEntityType) smartColSchemeDy.getDataEntityType();
            // The property lookup comes first so that getInt is never called on a field the entity
            // type lacks.
            if (entityType.findProperty("batchsize") != null) {
                scheme.setBatchSize(smartColSchemeDy.getInt("batchsize"));
            }
        }

        // 字段映射分录
        final DynamicObjectCollection fieldMapEntryCol = smartColSchemeDy.getDynamicObjectCollection("entry_fieldmapping");

        List<FieldMapRelation> relations = new ArrayList<>(fieldMapEntryCol.size());
        // Relations keep the entry order of the field-mapping collection.
        for(DynamicObject fieldRelationDy : fieldMapEntryCol){
            FieldMapRelation relation = new FieldMapRelation();
            relation.setTargetFieldName(fieldRelationDy.getString("targetfielddesc"));
            relation.setTargetFieldTag(fieldRelationDy.getString("targetfieldprop"));
            relation.setSourceFieldTag(fieldRelationDy.getString("sourcefieldsave"));
            String valType = fieldRelationDy.getString("valtype");
            // The stored valtype string is resolved to its enum through the enum's own lookup
            // before it is set on the relation.
            GetValueTypeEnum valueTypeEnum = GetValueTypeEnum.getValueTypeEnum(valType);
            relation.setGetValueType(valueTypeEnum);
            relation.setGetValExpressDesc(fieldRelationDy.getString("getvaluedesc"));
            // The entry's "sync" flag is what marks the relation as a core property.
            relation.setCoreProp(fieldRelationDy.getBoolean("sync"));
            relation.setGetValExpress(fieldRelationDy.getString("getvaluesave_tag"));
            relation.setJudgeUniqe(fieldRelationDy.getBoolean("judgeunique"));
            relation.setMustInput(fieldRelationDy.getBoolean("mustinput"));
            relation.setOverLenIntercept(fieldRelationDy.getBoolean("isintercept"));
            relations.add(relation);
        }

        scheme.setFieldMapRelats(relations);

        // 适用组织分录
        final DynamicObjectCollection orgDys = smartColSchemeDy.getDynamicObjectCollection("entry_applyorg");
        List<ApplyOrg> orgs = new ArrayList<>(orgDys.size());
        for(DynamicObject orgDy : orgDys){
            // Each org entry must reference an org, since its id, name and number are read without
            // a null check.
            DynamicObject org = orgDy.getDynamicObject("org");
            ApplyOrg applyOrg = new ApplyOrg();
            applyOrg.setOrgId(org.getLong("id"));
            applyOrg.setName(org.getString("name"));
            applyOrg.setNumber(org.getString("number"));
            orgs.add(applyOrg);
        }

        scheme.setApplyOrgs(orgs);

        return scheme;
    }

}
