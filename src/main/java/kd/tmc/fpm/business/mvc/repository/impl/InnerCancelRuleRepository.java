/*
 * Loads internal offset rules from the "fpm_internalcancelrule" entity and converts them to
 * InnerTradeRule models. Only rules whose purpose is the inner-audit purpose are loaded. The
 * public method creates the purpose filter, and the private query adds one AND condition for each
 * non-empty criterion in the InnerCancelRuleParam. The result is then read through the platform
 * cache.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRule;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRuleParam;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IInnerCancelRuleRepository;
import kd.tmc.fpm.common.enums.InternalCancelRulePurposeEnum;

/**
 * 类功能描述 抵消关系存储实现
 *
 */
public class InnerCancelRuleRepository implements IInnerCancelRuleRepository {

    @Override
    public List<InnerTradeRule> loadInnerTradeRule(InnerCancelRuleParam innerCancelRuleParam) {
        // The purpose condition is always present. A parameter with every criterion empty still
        // returns only inner-audit rules, never the whole entity.
        QFilter qFilter = new QFilter("purpose","=", InternalCancelRulePurposeEnum.INNER_AUDIT.getNumber());
        List<DynamicObject> load = query(qFilter, innerCancelRuleParam);
        return ConverterUtils.convert(InnerTradeRule.class, load);
    }

    /**
     *
     * @param qFilter 初始过滤条件（用途）
     * @param innerCancelRuleParam 查询参数
     * @return 抵消规则数据
     */
    private List<DynamicObject> query(QFilter qFilter , InnerCancelRuleParam innerCancelRuleParam) {
        // 根据预算体系过滤
        if (EmptyUtil.isNoEmpty(innerCancelRuleParam.getSystemId())) {
            // Applied only when a system id is given. Without one, rules from every budget system
            // stay in the result.
            qFilter.and("bodysys", "=", innerCancelRuleParam.getSystemId());
        }
        // 根据ids过滤
        List<Long> idList = innerCancelRuleParam.getIdList();
        if (EmptyUtil.isNoEmpty(idList)) {
            qFilter = qFilter.and("id", "in", idList);
        }
        List<Long> orgIdList = innerCancelRuleParam.getOrgIdList();
        if (EmptyUtil.isNoEmpty(orgIdList)) {
            // The joined path "apply_entryentity.apply_reportorg" filters on a field of the rule's
            // apply entry rows rather than a header field.
            qFilter = qFilter.and(String.join(".", "apply_entryentity","apply_reportorg"), "in", orgIdList);
        }
        // 根据方案类型过滤
        List<Long> reportTypeIdList = innerCancelRuleParam.getReportTypeIdList();
        if (EmptyUtil.isNoEmpty(reportTypeIdList)) {
            // The joined path is "applyreporttype.fbasedataid.id", the id under fbasedataid of the
            // applyreporttype field.
            final String reportTypeProp = String.join(".", "applyreporttype", "fbasedataid", "id");
            qFilter = qFilter.and(reportTypeProp, "in", reportTypeIdList);
        }
        // 根据币种过滤
        List<Long> currencyIdList = innerCancelRuleParam.getCurrencyIdList();
        if (EmptyUtil.isNoEmpty(currencyIdList)) {
            final String currencyProp = String.join(".", "applycurrency", "fbasedataid", "id");
            qFilter = qFilter.and(currencyProp, "in", currencyIdList);
        }
        // 是否过滤掉已禁用的
        if (innerCancelRuleParam.isFilterDisabled()) {
            // Compares with the string "1". When disabled filtering is not requested, disabled
            // rules are returned as well.
            qFilter = qFilter.and("enable", "=", "1");
        }
        // loadFromCache returns a map keyed by primary key, so each rule appears once. Its values
        // are copied into a new ArrayList for the caller.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("fpm_internalcancelrule", qFilter.toArray());
        return new ArrayList<>(map.values());
    }

}
