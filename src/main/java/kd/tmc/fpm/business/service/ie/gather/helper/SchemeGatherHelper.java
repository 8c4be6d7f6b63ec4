/*
 * Works out what a smart collect scheme reads from its source bills: the bill id, bill number and
 * main org, every source field that a field mapping copies, and every field that a mapping
 * expression names.
 */
package kd.tmc.fpm.business.service.ie.gather.helper;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.model.FieldMapRelation;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;

public class SchemeGatherHelper {

    /** A field name in an expression: letters, digits, '_', '.', not followed by '(' (a function). */
    private static final Pattern EXPRESSION_FIELD = Pattern.compile("([A-Za-z_][A-Za-z0-9_.]*)\\s*(\\()?");

    /**
     * 方案需要查询的源单属性
     */
    public static Set<String> collectQueryAttr(IntelligentGatherScheme scheme, MainEntityType sourceEntityType, CRCondition applyFilter) {
        Set<String> attrs = new LinkedHashSet<>(16);
        attrs.add("id");
        if (sourceEntityType instanceof BillEntityType && EmptyUtil.isNoEmpty(((BillEntityType) sourceEntityType).getBillNo())) {
            attrs.add(((BillEntityType) sourceEntityType).getBillNo());
        }
        if (EmptyUtil.isNoEmpty(sourceEntityType.getMainOrg())) {
            attrs.add(sourceEntityType.getMainOrg());
        }
        if (scheme.getFieldMapRelats() == null) {
            return attrs;
        }
        for (FieldMapRelation relation : scheme.getFieldMapRelats()) {
            if (relation.getGetValueType() == GetValueTypeEnum.FIELD && EmptyUtil.isNoEmpty(relation.getSourceFieldTag())) {
                attrs.add(relation.getSourceFieldTag());
            } else if (relation.getGetValueType() == GetValueTypeEnum.EXPRESSION) {
                attrs.addAll(getExpressionFields(relation.getGetValExpress()));
            }
        }
        return attrs;
    }

    /**
     * 表达式中引用的源单字段（函数名除外）
     */
    public static Set<String> getExpressionFields(String expression) {
        Set<String> fields = new LinkedHashSet<>(4);
        if (EmptyUtil.isEmpty(expression)) {
            return fields;
        }
        Matcher matcher = EXPRESSION_FIELD.matcher(expression);
        while (matcher.find()) {
            if (matcher.group(2) == null) {
                fields.add(matcher.group(1));
            }
        }
        return fields;
    }
}
