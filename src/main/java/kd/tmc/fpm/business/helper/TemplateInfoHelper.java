/*
 * Template helpers: the subjects of a template by how they are filled, the uniqueness of enabled
 * main-table templates of a system (two templates clash when they share a report org, a report
 * type, a currency and, for every optional dimension both restrict, a member), the check of the
 * template's dimension entries, and the virtual flow-direction column (inflow, outflow, net flow)
 * of detail templates that combine subject flows.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * Holds only static methods and no state. Template models are used for subjects and columns, while
 * raw DynamicObject template records are used for the uniqueness check and its member scopes.
 */
public class TemplateInfoHelper {

    /** Id of the virtual flow-direction dimension (no stored dimension has a negative id). */
    public static final Long SUBJECT_FLOW_DIM_ID = -100L;

    /**
     * 模板中手工录入的科目（含下级设置）
     */
    public static List<Long> getManualInputSubjectMemberIds(ReportTemplate template) {
        // flatten walks the nested settings, so child subjects are included. Null ids are dropped,
        // and duplicates are kept only at their first occurrence.
        return listSubjectIds(template.getAccountSettings(), s -> s.getInputType() == ReportInputType.MANUAL_INPUT);
    }

    /**
     * 主表中由该子表明细录入、需要汇总到主表的科目（含其下级科目设置）
     */
    public static Set<Long> loadNeedSummaryToMainReportAllSubjectIds(ReportTemplate parentTemplate, ReportTemplate subTemplate) {
        // A setting pointing at either the sub-template or its copy counts as a match.
        Set<Long> subTemplateIds = new HashSet<>(2);
        subTemplateIds.add(subTemplate.getId());
        if (subTemplate.getCopyId() != null) {
            subTemplateIds.add(subTemplate.getCopyId());
        }
        Set<Long> result = new LinkedHashSet<>(8);
        // A matching detail-input setting adds its own subject and every descendant subject,
        // whatever input type each descendant has.
        for (TemplateAccountSetting setting : flatten(parentTemplate.getAccountSettings())) {
            if (setting.getInputType() == ReportInputType.DETAIL_INPUT && subTemplateIds.contains(setting.getChildTemplateId())) {
                result.add(setting.getAccountMemId());
                flatten(setting.getChildren()).forEach(child -> result.add(child.getAccountMemId()));
            }
        }
        // Settings can carry a null subject id, so null is removed. The LinkedHashSet keeps
        // traversal order.
        result.remove(null);
        return result;
    }

    /**
     * 明细模板是否开启科目流向合并展示
     */
    public static boolean hasEnableSubjectFlowCombine(ReportTemplate template) {
        // Null-safe: a missing template, type or config gives false.
        return template != null && template.getTemplateType() != null && template.getTemplateType().isDetail()
                && template.getConfig() != null && template.getConfig().isSubjectFlowCombine();
    }

    /**
     * 开启科目流向合并的明细模板，在列维度末尾加上流向（流入、流出、流动净额）虚拟列；已有时不再添加
     */
    public static void addSubjectFlowColIfDetailTemplateNeed(ReportTemplate template, FundPlanSystem system) {
        if (!hasEnableSubjectFlowCombine(template)) {
            return;
        }
        // If any dimension already answers isViDim, nothing is added.
        boolean exists = template.getAllTemplateDim().stream().anyMatch(TemplateDim::isViDim);
        if (exists) {
            return;
        }
        TemplateDim flowDim = new TemplateDim();
        flowDim.setDimensionId(SUBJECT_FLOW_DIM_ID);
        flowDim.setDimensionName(ResManager.loadKDString("流动方向", "TemplateInfoHelper_0", "tmc-fpm-business"));
        flowDim.setDimType(DimensionType.FLOW);
        flowDim.setLocation(DimLocation.COL);
        flowDim.setVisible(true);
        flowDim.setLevel(1);
        // The sequence equals the current column count, which puts the column after the existing
        // ones. For example, two column dimensions give sequence 2.
        flowDim.setSequence(template.getColDimList().size());
        flowDim.setMemberScope(new ArrayList<>(Arrays.asList(FlowType.IN.getVirtualId(), FlowType.OUT.getVirtualId(),
                FlowType.NETINFLOW.getVirtualId())));
        // A new list is built, and the template's column list is replaced rather than changed in
        // place.
        List<TemplateDim> colDims = new ArrayList<>(template.getColDimList());
        colDims.add(flowDim);
        template.setColDimList(colDims);
    }

    /**
     * 检查模板维度分录：去掉未设置维度的分录；同一维度出现多次时报错
     */
    public static void checkTemplateDimEntry(ReportTemplate template) {
        // Entries without a dimension are removed first so they do not trip the duplicate check;
        // two blank entries would otherwise clash.
        template.setPageDimList(removeEmptyDims(template.getPageDimList()));
        template.setRowDimList(removeEmptyDims(template.getRowDimList()));
        template.setColDimList(removeEmptyDims(template.getColDimList()));
        Set<Long> dimIds = new HashSet<>(16);
        for (TemplateDim templateDim : template.getAllTemplateDim()) {
            // Set.add returns false on a repeat, so the second occurrence of a dimension throws,
            // naming that entry.
            if (!dimIds.add(templateDim.getDimensionId())) {
                throw new KDBizException(String.format(ResManager.loadKDString("模板维度“%1$s”重复设置，请检查。",
                        "TemplateInfoHelper_1", "tmc-fpm-business"), templateDim.getDimensionName()));
            }
        }
    }

    /**
     * 主表模板唯一性：与任一模板在“组织+适用编报类型+币种范围+可选维度成员范围”上均有交集时不通过，返回冲突模板
     */
    public static Pair<Boolean, DynamicObject> uniqueValidator(DynamicObject template, List<DynamicObject> sameModelTemplates) {
        for (DynamicObject other : sameModelTemplates) {
            // The template is skipped against itself by primary key. The first clashing template
            // found is returned.
            if (Objects.equals(template.getPkValue(), other.getPkValue())) {
                continue;
            }
            // All four checks must pass for a clash, and evaluation stops at the first one that
            // fails.
            if (intersects(template, other, "user") && intersects(template, other, "reporttype")
                    && intersects(template, other, "currencymember") && optionalDimsIntersect(template, other)) {
                return Pair.of(Boolean.FALSE, other);
            }
        }
        return Pair.of(Boolean.TRUE, null);
    }

    /**
     * Only dimensions restricted in both templates with non-empty scopes are compared, since
     * missing or empty means unlimited. One disjoint dimension is enough to rule out a clash. For
     * example, {1, 2} against {3} means no clash.
     */
    private static boolean optionalDimsIntersect(DynamicObject template, DynamicObject other) {
        Map<Object, Set<Object>> dims = dimMemberScopes(template);
        Map<Object, Set<Object>> otherDims = dimMemberScopes(other);
        for (Map.Entry<Object, Set<Object>> entry : dims.entrySet()) {
            Set<Object> otherScope = otherDims.get(entry.getKey());
            if (otherScope == null || entry.getValue().isEmpty() || otherScope.isEmpty()) {
                continue;
            }
            if (entry.getValue().stream().noneMatch(otherScope::contains)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only entries whose dimension type is a main dimension and not a system dimension count. If a
     * dimension appears twice, its member scopes are merged.
     */
    private static Map<Object, Set<Object>> dimMemberScopes(DynamicObject template) {
        Map<Object, Set<Object>> result = new HashMap<>(4);
        DynamicObjectCollection entries = template.getDynamicObjectCollection("dimsettingentry");
        if (entries == null) {
            return result;
        }
        for (DynamicObject entry : entries) {
            Object dimId = idOf(entry.get("dim"));
            DimensionType dimType = ITypeEnum.getByNumber(entry.getString("dim.basedata"), DimensionType.class);
            if (dimId != null && dimType != null && dimType.isMainDimensionType() && !dimType.isSystemDim()) {
                result.computeIfAbsent(dimId, k -> new HashSet<>()).addAll(ids(entry, "plantemplatemember"));
            }
        }
        return result;
    }

    /**
     * 两个模板在多选字段上是否有交集；任一方未设置视为不限
     */
    private static boolean intersects(DynamicObject a, DynamicObject b, String field) {
        Set<Object> aIds = ids(a, field);
        Set<Object> bIds = ids(b, field);
        // An empty side means unlimited, so {1, 2} against {} intersects, and so does {1, 2}
        // against {2, 5}.
        return aIds.isEmpty() || bIds.isEmpty() || aIds.stream().anyMatch(bIds::contains);
    }

    /**
     * A multi-select field yields the id from each row's fbasedataid. A single value goes through
     * idOf, and null ids are skipped.
     */
    private static Set<Object> ids(DynamicObject dy, String field) {
        Set<Object> ids = new HashSet<>(8);
        Object value = dy.get(field);
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                Object id = idOf(row.get("fbasedataid"));
                if (id != null) {
                    ids.add(id);
                }
            }
        } else if (idOf(value) != null) {
            ids.add(idOf(value));
        }
        return ids;
    }

    /**
     * A basedata object is reduced to its primary key, and numbers are made long, so an Integer 5
     * and a Long 5 match in the sets.
     */
    private static Object idOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value;
    }

    /**
     * A null list gives an empty list, and null entries, null ids and id 0 are dropped.
     */
    private static List<TemplateDim> removeEmptyDims(List<TemplateDim> dims) {
        return dims == null ? new ArrayList<>(0) : dims.stream()
                .filter(d -> d != null && d.getDimensionId() != null && d.getDimensionId() != 0L).collect(Collectors.toList());
    }

    private static List<Long> listSubjectIds(List<TemplateAccountSetting> settings, Predicate<TemplateAccountSetting> filter) {
        return flatten(settings).stream().filter(filter).map(TemplateAccountSetting::getAccountMemId)
                .filter(Objects::nonNull).distinct().collect(Collectors.toList());
    }

    /**
     * Depth-first and pre-order: each setting comes before its children, and null settings are
     * skipped.
     */
    private static List<TemplateAccountSetting> flatten(List<TemplateAccountSetting> settings) {
        List<TemplateAccountSetting> result = new ArrayList<>(16);
        if (settings == null) {
            return result;
        }
        for (TemplateAccountSetting setting : settings) {
            if (setting == null) {
                continue;
            }
            result.add(setting);
            result.addAll(flatten(setting.getChildren()));
        }
        return result;
    }
}
