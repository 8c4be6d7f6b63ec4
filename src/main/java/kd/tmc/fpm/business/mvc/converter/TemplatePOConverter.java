/*
 * Turns a stored template (fpm_template) or template backup (fpm_templatebak) into a
 * ReportTemplate. A backup's copy id is the template it was taken from (templateid); a template is
 * its own copy. The dimension setting rows become the page, row and column dimensions (each list in
 * level order), the subject rows the account settings, the report type rows the report types.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;

/**
 * Reads a template data object into a ReportTemplate in a single call, convertToTemplate. It
 * fills, in this order, the head, the stat analysis templates, the dimensions, the dimension
 * layout, the account settings and the report types. Dimension rows with a known location are
 * split into page, row and column lists. Subject rows become settings linked to their parent
 * settings. Report types come from their entry rows, or from the head's multi-select field when
 * that entry is empty. The package-visible helpers multiIds and multiObjs read the objects chosen
 * in a multi-select field through fbasedataid.
 */
public class TemplatePOConverter {

    public static final String SUBJECT_ENTRY = "subjecttentry";
    public static final String REPORT_TYPE_ENTRY = "reporttypeentry";

    private TemplatePOConverter() {
    }

    public static ReportTemplate convertToTemplate(DynamicObject dy) {
        ReportTemplate template = new ReportTemplate();
        template.setId(dy.getLong("id"));
        long originId = dy.getLong("templateid");
        // A templateid of 0 means this object is a template itself, so its copy id is its own id.
        template.setCopyId(originId == 0L ? dy.getLong("id") : originId);
        template.setNumber(dy.getString("number"));
        template.setName(dy.getString("name"));
        template.setSystemId(dy.getLong("model.id"));
        template.setTemplateType(TemplateType.getByNumber(dy.getString("templatetype")));
        template.setTemplateUse(ITypeEnum.getByNumber(dy.getString("templateuses"), TemplateUseType.class));
        AmountUnit amountUnit = AmountUnit.getByNumber(dy.getString("amountunit"));
        // A missing or unknown amount unit defaults to ONE.
        template.setAmountUnit(amountUnit == null ? AmountUnit.ONE : amountUnit);
        template.setMainTable(dy.getBoolean("ismaintable"));
        template.setRelease(dy.getBoolean("isrelease"));
        // A null enable value counts as enabled.
        template.setEnable(dy.get("enable") == null || dy.getBoolean("enable"));
        template.setEffectiveDate(dy.getDate("effectivedate"));
        template.setMaxLineCount(dy.getInt("maxlinecount"));
        template.setSmartGetValSetType(ITypeEnum.getByNumber(dy.getString("smartgetvalsettype"), TemplateSmartGetValSetType.class));
        template.setUserIdList(multiIds(dy, "user"));
        template.setRemarkVisible(dy.getBoolean("remarkvisible"));
        template.setRemarkFieldList(multiIds(dy, "remarkfield"));
        template.getConfig().setSummaryShow(dy.getBoolean("summaryshow"));
        template.getConfig().setSubjectFlowCombine(dy.getBoolean("subjectflowcombine"));
        // Stat analysis templates get only id, number and name. Their dimensions and settings are
        // not read.
        for (DynamicObject statTpl : multiObjs(dy, "statanalysistpl")) {
            ReportTemplate stat = new ReportTemplate();
            stat.setId(statTpl.getLong("id"));
            stat.setNumber(statTpl.getString("number"));
            stat.setName(statTpl.getString("name"));
            template.getStatAnalysisTemplateList().add(stat);
        }
        fillDims(dy, template);
        template.setDimLayout(TemplateVOConverter.convertDimLayoutInfo(dy));
        template.setAccountSettings(convertAccountSettings(dy.getDynamicObjectCollection(SUBJECT_ENTRY)));
        template.setReportTypeList(convertReportTypes(dy));
        return template;
    }

    private static void fillDims(DynamicObject dy, ReportTemplate template) {
        List<TemplateDim> page = new ArrayList<>(4);
        List<TemplateDim> row = new ArrayList<>(4);
        List<TemplateDim> col = new ArrayList<>(8);
        DynamicObjectCollection rows = dy.getDynamicObjectCollection(TemplateVOConverter.DIM_SETTING_ENTRY);
        // seq counts only rows with a known location, in entry order. It breaks ties between
        // dimensions on the same level.
        int seq = 0;
        for (DynamicObject setting : rows) {
            DimLocation location = DimLocation.getByNumber(setting.getString("type"));
            // Rows whose type is not a known location are skipped entirely.
            if (location == null) {
                continue;
            }
            TemplateDim dim = new TemplateDim();
            dim.setDimensionId(setting.getLong("dimbd.id"));
            dim.setDimensionName(setting.getString("dimbd.name"));
            DimensionType dimType = ITypeEnum.getByNumber(setting.getString("dimbd.basedata"), DimensionType.class);
            dim.setDimType(dimType);
            dim.setDetailDimType(DetailDimType.getDimsionByNumber(setting.getString("dimbd.detaildimtype")));
            dim.setDetailDataType(ITypeEnum.getByNumber(setting.getString("dimbd.membertype"), DetailDataType.class));
            dim.setDetailDim(dimType == DimensionType.DETAILDIM);
            dim.setLocation(location);
            dim.setLevel(setting.getInt("level"));
            dim.setSequence(seq++);
            dim.setVisible(TemplateVOConverter.isVisible(setting));
            dim.setExpand(setting.getBoolean("isopen"));
            dim.setIncludeSum(setting.getBoolean("issum"));
            dim.setTotalRow(setting.getBoolean("istotalrow"));
            dim.setDefaultSortItem(setting.getBoolean("isdfsortitem"));
            TemplateDimMemScopeType scopeType = ITypeEnum.getByNumber(setting.getString("dimmemberscope"), TemplateDimMemScopeType.class);
            // Without a scope type the dimension covers all members.
            dim.setScopeType(scopeType == null ? TemplateDimMemScopeType.ALL_MEMBER : scopeType);
            dim.setMemberScope(TemplateVOConverter.memberIds(setting));
            (location == DimLocation.PAGE ? page : location == DimLocation.ROW ? row : col).add(dim);
        }
        // Any location other than PAGE and ROW was collected as a column. Each list is sorted by
        // level, then by seq. For example, levels [2, 1, 1] with seq [0, 1, 2] sort to seq 1, 2,
        // 0.
        Comparator<TemplateDim> byLevel = Comparator.comparingInt(TemplateDim::getLevel).thenComparingInt(TemplateDim::getSequence);
        page.sort(byLevel);
        row.sort(byLevel);
        col.sort(byLevel);
        template.setPageDimList(page);
        template.setRowDimList(row);
        template.setColDimList(col);
    }

    /**
     * One setting per subject row, all of them in row order; a row naming a parent subject
     * (parentsubject) is also put under the setting of that subject.
     */
    private static List<TemplateAccountSetting> convertAccountSettings(DynamicObjectCollection rows) {
        // Row order is kept. If a subject appears twice, it keeps the position of its first row
        // but takes the setting and parent of its last row.
        Map<Long, TemplateAccountSetting> bySubject = new LinkedHashMap<>(16);
        Map<Long, Long> parentOf = new HashMap<>(16);
        for (DynamicObject row : rows) {
            TemplateAccountSetting setting = new TemplateAccountSetting();
            long subjectId = row.getLong("subject.id");
            setting.setAccountMemId(subjectId);
            setting.setInputType(ITypeEnum.getByNumber(row.getString("inputtype"), ReportInputType.class));
            setting.setFormula(row.getString("formula"));
            long childTemplateId = row.getLong("subtemplate.id");
            setting.setChildTemplateId(childTemplateId == 0L ? null : childTemplateId);
            bySubject.put(subjectId, setting);
            parentOf.put(subjectId, row.getLong("parentsubject.id"));
        }
        // Linking runs after all rows are read, so a parent row may come after its child. A row
        // without a parent has 0 in parentOf and finds no parent unless some row has subject 0. A
        // subject that names itself as parent is not added to its own children.
        bySubject.forEach((subjectId, setting) -> {
            TemplateAccountSetting parent = bySubject.get(parentOf.get(subjectId));
            if (parent != null && parent != setting) {
                parent.getChildren().add(setting);
            }
        });
        // Every setting is returned at top level, including those also added as children, so a
        // child can be reached both in the list and under its parent.
        return new ArrayList<>(bySubject.values());
    }

    private static List<TemplateReportType> convertReportTypes(DynamicObject dy) {
        List<TemplateReportType> result = new ArrayList<>(4);
        DynamicObjectCollection rows = dy.getDynamicObjectCollection(REPORT_TYPE_ENTRY);
        // A null or empty report type entry falls through to the head's report type field.
        if (rows != null && !rows.isEmpty()) {
            for (DynamicObject row : rows) {
                TemplateReportType type = new TemplateReportType();
                type.setReportTypeId(row.getLong("entryreporttype.id"));
                long refTypeId = row.getLong("referencereporttype.id");
                type.setReferenceReportTypeId(refTypeId == 0L ? null : refTypeId);
                // A report type with no referencepos selection gets an empty list, not null.
                type.setReferencePosIds(multiIds(row, "referencepos"));
                type.setRollContainsDetail(row.getBoolean("rollcontainsdetail"));
                List<AuxiliaryField> auxFields = new ArrayList<>(4);
                for (DynamicObject aux : multiObjs(row, "auxfield")) {
                    AuxiliaryField field = new AuxiliaryField();
                    field.setId(aux.getLong("id"));
                    field.setNumber(aux.getString("number"));
                    field.setName(aux.getString("name"));
                    // A null enable value on an auxiliary field counts as enabled.
                    field.setEnable(aux.get("enable") == null || aux.getBoolean("enable"));
                    field.setUseType(ITypeEnum.getByNumber(aux.getString("usetype"), AuxiliaryFieldsUseType.class));
                    auxFields.add(field);
                }
                type.setAuxiliaryFieldList(auxFields);
                result.add(type);
            }
            return result;
        }
        // without report type rows the template applies to the report types chosen on its head
        for (Long reportTypeId : multiIds(dy, "reporttype")) {
            TemplateReportType type = new TemplateReportType();
            type.setReportTypeId(reportTypeId);
            result.add(type);
        }
        return result;
    }

    /** The ids chosen in a multi-select basedata field. */
    static List<Long> multiIds(DynamicObject dy, String prop) {
        List<Long> ids = new ArrayList<>(4);
        for (DynamicObject obj : multiObjs(dy, prop)) {
            ids.add(obj.getLong("id"));
        }
        return ids;
    }

    /**
     * A value that is not a collection, for example a null field, gives an empty list. Rows whose
     * fbasedataid is null are skipped, so the result may be shorter than the selection rows.
     */
    static List<DynamicObject> multiObjs(DynamicObject dy, String prop) {
        List<DynamicObject> objs = new ArrayList<>(4);
        Object value = dy.get(prop);
        if (!(value instanceof DynamicObjectCollection)) {
            return objs;
        }
        for (DynamicObject row : (DynamicObjectCollection) value) {
            DynamicObject obj = row.getDynamicObject("fbasedataid");
            if (obj != null) {
                objs.add(obj);
            }
        }
        return objs;
    }
}
