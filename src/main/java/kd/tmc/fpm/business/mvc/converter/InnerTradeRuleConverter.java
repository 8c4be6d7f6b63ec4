/*
 * Turns a stored inner trade rule data object into an InnerTradeRule domain model. Head fields are
 * copied directly. Each multi-select basedata field is reduced to a list of Long primary keys
 * through getIdListFromMultiDataBaseEdit, and the organisation entries are mapped to their report
 * org ids. The rule detail entries are handed to ConverterUtils, which converts them into
 * InnerTradeRuleSubjectConfig objects.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRule;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRuleSubjectConfig;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.common.enums.InternalCancelRulePurposeEnum;

public class InnerTradeRuleConverter implements Converter<InnerTradeRule> {

    @Override
    public InnerTradeRule convert(DynamicObject dynamicObject) {
        InnerTradeRule innerTradeRule = new InnerTradeRule();
        // The primary key is cast straight to Long, so the object must carry a Long key.
        innerTradeRule.setId((Long) dynamicObject.getPkValue());
        innerTradeRule.setName(dynamicObject.getString("name"));
        innerTradeRule.setNumber(dynamicObject.getString("number"));
        String purpose = dynamicObject.getString("purpose");
        innerTradeRule.setPurposeEnum(InternalCancelRulePurposeEnum.getByNumber(purpose));
        // bodysys must be set, because it is dereferenced without a check; an empty value throws a
        // NullPointerException here.
        innerTradeRule.setSystemId((Long) dynamicObject.getDynamicObject("bodysys").getPkValue());
        //应用报表类型
        DynamicObjectCollection reportTypes = dynamicObject.getDynamicObjectCollection("applyreporttype");
        innerTradeRule.setReportTypeIdList(getIdListFromMultiDataBaseEdit(reportTypes));
        //应用币别
        DynamicObjectCollection applyCurrencyS = dynamicObject.getDynamicObjectCollection("applycurrency");
        innerTradeRule.setApplyCurrencyList(getIdListFromMultiDataBaseEdit(applyCurrencyS));
        //其它维度
        DynamicObjectCollection applyOptionalDims = dynamicObject.getDynamicObjectCollection("applyoptionaldim");
        innerTradeRule.setOtherOptionalDimList(getIdListFromMultiDataBaseEdit(applyOptionalDims));
        DynamicObjectCollection applyOptionalDims1 = dynamicObject.getDynamicObjectCollection("applyoptionaldim1");
        innerTradeRule.setOtherOptionalDim1List(getIdListFromMultiDataBaseEdit(applyOptionalDims1));
        DynamicObjectCollection applyOptionalDims2 = dynamicObject.getDynamicObjectCollection("applyoptionaldim2");
        innerTradeRule.setOtherOptionalDim2List(getIdListFromMultiDataBaseEdit(applyOptionalDims2));
        //应用组织
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("apply_entryentity");
        // An empty entry collection yields the immutable Collections.emptyList(), unlike the fresh
        // mutable list the multi-select fields get. Entry rows with a blank report org are skipped.
        innerTradeRule.setOrgIdList(CollectionUtils.isEmpty(dynamicObjectCollection) ? Collections.emptyList()
                : dynamicObjectCollection.stream().map(dy -> dy.getDynamicObject("apply_reportorg"))
                .filter(Objects::nonNull).map(DataEntityBase::getPkValue).map(id -> (Long) id).collect(Collectors.toList()));
        //内部交易规则明细信息
        DynamicObjectCollection internalConfig = dynamicObject.getDynamicObjectCollection("entryentity");
        innerTradeRule.setSubjectConfigList(ConverterUtils.convert(InnerTradeRuleSubjectConfig.class, internalConfig));
        return innerTradeRule;
    }

    /**
     * Each element of a multi-select basedata collection wraps the chosen record under
     * fbasedataid, and that record's key is cast to Long. For example, two chosen currencies give
     * a two-element list in collection order. Null or empty input returns a new empty ArrayList.
     */
    private List<Long> getIdListFromMultiDataBaseEdit(DynamicObjectCollection dynamicObjectCollection) {
        if (EmptyUtil.isEmpty(dynamicObjectCollection)) {
            return new ArrayList<>(0);
        }
        return dynamicObjectCollection.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(DataEntityBase::getPkValue)
                .map(id -> (Long) id)
                .collect(Collectors.toList());
    }
}
