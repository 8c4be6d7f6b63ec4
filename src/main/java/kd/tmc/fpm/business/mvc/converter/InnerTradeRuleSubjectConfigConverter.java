/*
 * Builds an InnerTradeRuleSubjectConfig from one rule detail entry row. The in and out subject
 * configurations are stored as JSON strings, and getSubjectOrderFromJson parses each into an
 * ordered SubjectOrder list. From each list the distinct subject ids are collected into both a set
 * and a list. The offset matching scheme is likewise deserialized from JSON, while its display
 * name is copied as plain text.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRuleSubjectConfig;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.business.domain.model.sumplan.InnerRuleSubjectConfig;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.common.bean.SubjectCancelConfig;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

public class InnerTradeRuleSubjectConfigConverter implements Converter<InnerTradeRuleSubjectConfig> {
    @Override
    public InnerTradeRuleSubjectConfig convert(DynamicObject dynamicObject) {
        InnerTradeRuleSubjectConfig innerAuditRuleSubjectConfig = new InnerTradeRuleSubjectConfig();
        innerAuditRuleSubjectConfig.setId((Long)dynamicObject.getPkValue());
        innerAuditRuleSubjectConfig.setSeq(dynamicObject.getInt("seq"));
        innerAuditRuleSubjectConfig.setName(dynamicObject.getString("entry_rulename"));
        String inConfigJson = dynamicObject.getString("entry_inconfigreal_tag");
        String outConfigJson = dynamicObject.getString("entry_outconfigreal_tag");
        List<InnerRuleSubjectConfig.SubjectOrder> inSubjectOrderList = getSubjectOrderFromJson(inConfigJson);
        // Collecting into a set drops duplicates. For example, subjects 5, 7, 5 give the set {5,
        // 7}, and the id list built from it has two elements in the set's iteration order, not in
        // seq order.
        Set<Long> inSubjectIdSet = inSubjectOrderList.stream().map(InnerRuleSubjectConfig.SubjectOrder::getSubjectId).collect(Collectors.toSet());
        innerAuditRuleSubjectConfig.setInSubjectOrderList(inSubjectOrderList);
        innerAuditRuleSubjectConfig.setInSubjectIds(new ArrayList<>(inSubjectIdSet));
        innerAuditRuleSubjectConfig.setInSubjectIdSet(inSubjectIdSet);
        List<InnerRuleSubjectConfig.SubjectOrder> outSubjectOrderList = getSubjectOrderFromJson(outConfigJson);
        Set<Long> outSubjectIdSet = outSubjectOrderList.stream().map(InnerRuleSubjectConfig.SubjectOrder::getSubjectId).collect(Collectors.toSet());
        innerAuditRuleSubjectConfig.setOutSubjectOrderList(getSubjectOrderFromJson(outConfigJson));
        innerAuditRuleSubjectConfig.setOutSubjectIds(new ArrayList<>(outSubjectIdSet));
        innerAuditRuleSubjectConfig.setOutSubjectIdSet(outSubjectIdSet);
        innerAuditRuleSubjectConfig.setForcedControlAmt(dynamicObject.getBoolean("entry_forced_control_amt"));
        String schemeJson = dynamicObject.getString("entry_offset_scheme_save_tag");
        innerAuditRuleSubjectConfig.setScheme(getMatchSchemeFormJson(schemeJson));
        String schemeName = dynamicObject.getString("entry_offset_scheme");
        innerAuditRuleSubjectConfig.setSchemeName(schemeName);
        return innerAuditRuleSubjectConfig;
    }

    /**
     * A blank scheme string gives null, so callers of getScheme must allow for an absent scheme.
     * Otherwise FpmSerializeUtil turns the JSON into an AccurateMatchScheme.
     */
    private AccurateMatchScheme getMatchSchemeFormJson(String schemeJson) {
        if (EmptyUtil.isEmpty(schemeJson)) {
            return null;
        }
        return FpmSerializeUtil.deserialize(schemeJson, AccurateMatchScheme.class);
    }

    /**
     * Null or empty JSON gives a new empty list. Otherwise the text is read as a
     * SubjectCancelConfig whose subject list must not be null. Each subject becomes a SubjectOrder
     * carrying its id, seq and parent id, in the list's order.
     */
    private List<InnerRuleSubjectConfig.SubjectOrder> getSubjectOrderFromJson(String configJson) {
        if (EmptyUtil.isEmpty(configJson)) {
            return new ArrayList<>(0);
        }
        SubjectCancelConfig subjectCancelConfig = SerializationUtils.fromJsonString(configJson, SubjectCancelConfig.class);
        List<SubjectCancelConfig.Subject> subjectList = subjectCancelConfig.getSubjectList();
        List<InnerRuleSubjectConfig.SubjectOrder> subjectOrderList = new ArrayList<>(subjectList.size());
        for (SubjectCancelConfig.Subject subject : subjectList) {
            InnerRuleSubjectConfig.SubjectOrder subjectOrder = new InnerRuleSubjectConfig.SubjectOrder();
            subjectOrder.setSubjectId(subject.getId());
            subjectOrder.setSeq(subject.getSeq());
            subjectOrderList.add(subjectOrder);
            // Setting the parent id after add still reaches the stored element, because the list
            // holds the same object.
            subjectOrder.setParentId(subject.getParentId());
        }
        return subjectOrderList;
    }
}
