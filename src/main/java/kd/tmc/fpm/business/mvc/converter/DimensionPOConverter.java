/*
 * Turns the stored fund plan system (fpm_bodysysmanage), its dimensions (fpm_dimension), their
 * members (fpm_member) and report types (fpm_reporttype) into the domain model. A dimension's type
 * is its basedata field; a member becomes the member class of its dimension's type and is hung
 * under its parent, so a dimension's member list holds the top members and the tree below them.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;

public class DimensionPOConverter {

    /** Status of an enabled report type row of the system. */
    public static final String REPORT_TYPE_ENABLE = "enable";

    /**
     * The constructor is private, so the class has no instances; every method is static.
     */
    private DimensionPOConverter() {
    }

    /**
     * The given dimension list is copied, and null becomes empty. Report types come from the
     * system's entry rows: a row without a report type is skipped, and each type's enable flag is
     * combined with its row's status.
     */
    public static FundPlanSystem convertToSystem(DynamicObject bodySys, List<Dimension> dimList) {
        FundPlanSystem system = new FundPlanSystem();
        system.setId(bodySys.getLong("id"));
        system.setNumber(bodySys.getString("number"));
        system.setName(bodySys.getString("name"));
        long orgId = bodySys.getLong("org.id");
        // An org id of 0 means no org is set and is stored as null.
        system.setOrgId(orgId == 0L ? null : orgId);
        system.setEnable(bodySys.getBoolean("enable"));
        system.setDimList(dimList == null ? new ArrayList<>(0) : new ArrayList<>(dimList));
        List<ReportPeriodType> reportTypeList = new ArrayList<>(4);
        DynamicObjectCollection reportTypeRows = bodySys.getDynamicObjectCollection("applyrereportentry");
        if (reportTypeRows != null) {
            for (DynamicObject row : reportTypeRows) {
                DynamicObject reportType = row.getDynamicObject("rerporttype");
                if (reportType == null) {
                    continue;
                }
                ReportPeriodType periodType = convertToReportPeriodType(reportType);
                // A report type counts as enabled only if it is enabled itself and its row status
                // equals REPORT_TYPE_ENABLE. Example: an enabled type on a row whose status is
                // "disable", or empty, ends up disabled. Calling equals on the constant also makes
                // a null status give false, with no exception.
                periodType.setEnable(periodType.isEnable() && REPORT_TYPE_ENABLE.equals(row.getString("rereporttypestatus")));
                reportTypeList.add(periodType);
            }
        }
        system.setReportTypeList(reportTypeList);
        return system;
    }

    public static ReportPeriodType convertToReportPeriodType(DynamicObject reportType) {
        ReportPeriodType periodType = new ReportPeriodType();
        periodType.setReportPeriodId(reportType.getLong("id"));
        periodType.setNumber(reportType.getString("number"));
        periodType.setName(reportType.getString("name"));
        periodType.setPeriodType(PeriodType.getByNumber(reportType.getString("orgreportcycle")));
        periodType.setDetailPeriodType(PeriodType.getByNumber(reportType.getString("detailreportcycle")));
        periodType.setRoll(reportType.getBoolean("isroll"));
        periodType.setRollNum(reportType.getInt("rollnum"));
        // enable defaults to true when the object has no enable property or holds null for it.
        // Objects loaded with fewer fields are therefore treated as enabled.
        periodType.setEnable(!reportType.containsProperty("enable") || reportType.get("enable") == null || reportType.getBoolean("enable"));
        return periodType;
    }

    /**
     * The dimension with the member tree built from the given member rows (rows of other
     * dimensions are ignored). Members are ordered by sort code, then level, then number.
     */
    public static Dimension convertToDimension(DynamicObject dimObj, Collection<DynamicObject> memberObjs) {
        Dimension dimension = new Dimension();
        dimension.setId(dimObj.getLong("id"));
        dimension.setNumber(dimObj.getString("number"));
        dimension.setName(dimObj.getString("name"));
        dimension.setSystemId(dimObj.getLong("bodysystem.id"));
        // The dimension type from basedata also decides which member class convertToMember builds
        // for every member below.
        DimensionType dimType = ITypeEnum.getByNumber(dimObj.getString("basedata"), DimensionType.class);
        dimension.setDimType(dimType);
        dimension.setDetailDimType(DetailDimType.getDimsionByNumber(dimObj.getString("detaildimtype")));
        dimension.setMemberType(ITypeEnum.getByNumber(dimObj.getString("membertype"), MemberType.class));
        dimension.setBaseDataType(dimObj.getString("basedatatype"));
        // As with report types, a missing or null isvisible counts as visible.
        dimension.setVisible(!dimObj.containsProperty("isvisible") || dimObj.get("isvisible") == null || dimObj.getBoolean("isvisible"));
        dimension.setMustInput(dimObj.getBoolean("mustinput"));
        // A null enable counts as enabled.
        dimension.setEnable(dimObj.get("enable") == null || dimObj.getBoolean("enable"));
        // The LinkedHashMap keeps the sorted order, so roots and each parent's children are added
        // in sort order.
        Map<Long, DimMember> memberMap = new LinkedHashMap<>(16);
        Map<Long, DynamicObject> memberObjMap = new HashMap<>(16);
        // The rows are copied so that removeIf and sort never change the caller's collection; a
        // null collection gives no members.
        List<DynamicObject> sorted = new ArrayList<>(memberObjs == null ? new ArrayList<>(0) : memberObjs);
        sorted.removeIf(m -> m.getLong("dimension.id") != dimension.getId());
        // Example: two rows with sortcode 1 at levels 2 and 1 sort the level 1 row first. A null
        // number sorts as "".
        sorted.sort(Comparator.comparingInt((DynamicObject m) -> m.getInt("sortcode"))
                .thenComparingInt(m -> m.getInt("level"))
                .thenComparing(m -> Objects.toString(m.getString("number"), "")));
        for (DynamicObject memberObj : sorted) {
            DimMember member = convertToMember(memberObj, dimType);
            member.setDimensionId(dimension.getId());
            // When two rows share an id, the later row replaces the earlier one in both maps but
            // keeps the first row's position in the order.
            memberMap.put(member.getId(), member);
            memberObjMap.put(member.getId(), memberObj);
        }
        List<DimMember> roots = new ArrayList<>(8);
        // Parents are linked only after every member is in the map, so a parent that sorts after
        // its child is still found. A member whose parent is not among these rows becomes a root.
        for (DimMember member : memberMap.values()) {
            DimMember parent = member.getParentId() == null ? null : memberMap.get(member.getParentId());
            if (parent == null) {
                roots.add(member);
            } else {
                member.setParent(parent);
                parent.addChild(member);
            }
            if (member instanceof AccountMember) {
                // The linked subject is looked up only among this dimension's members. A link that
                // is missing, or points to a member that is not an account, leaves the associate
                // account unset.
                long linkId = memberObjMap.get(member.getId()).getLong("linksubject.id");
                DimMember link = memberMap.get(linkId);
                if (link instanceof AccountMember) {
                    ((AccountMember) member).setAssociateAccount((AccountMember) link);
                }
            }
        }
        // Leaf flags are set in a separate pass, because a member's children are complete only
        // after the linking loop has finished.
        for (DimMember member : memberMap.values()) {
            member.setLeaf(EmptyUtil.isEmpty(member.getChildren()));
        }
        // Only the roots go into the member list; every other member is reached through its
        // parent's children.
        dimension.setMemberList(roots);
        return dimension;
    }

    /** One member of a dimension of the given type, without its parent and children linked. */
    public static DimMember convertToMember(DynamicObject obj, DimensionType dimType) {
        DimMember member;
        // ORG and COMPANY dimensions both produce OrgMember. Any type not checked here, or a null
        // type, gets a plain DimMember with only the common fields.
        if (dimType == DimensionType.ORG || dimType == DimensionType.COMPANY) {
            OrgMember org = new OrgMember();
            org.setEnableDate(obj.getDate("enabledate"));
            org.setDisableDate(obj.getDate("disabledate"));
            member = org;
        } else if (dimType == DimensionType.PERIOD) {
            PeriodMember period = new PeriodMember();
            period.setStartDate(obj.getDate("startdate"));
            period.setEndDate(obj.getDate("enddate"));
            period.setPeriodType(PeriodType.getByNumber(obj.getString("periodtype")));
            long reportTypeId = obj.getLong("reporttype.id");
            // A report type id of 0 means none is set and is stored as null.
            period.setPeriodTypeId(reportTypeId == 0L ? null : reportTypeId);
            member = period;
        } else if (dimType == DimensionType.SUBJECTS) {
            AccountMember account = new AccountMember();
            account.setFlowType(FlowType.getByNumber(obj.getString("flow")));
            account.setInputType(ITypeEnum.getByNumber(obj.getString("inputtype"), ReportInputType.class));
            account.setFormula(obj.getString("formulavalue"));
            account.setPeriodDirection(ITypeEnum.getByNumber(obj.getString("perioddirection"), PeriodDirection.class));
            member = account;
        } else if (dimType == DimensionType.METRIC) {
            MetricMember metric = new MetricMember();
            metric.setMetricType(MetricMemberTypeEnum.getByNumber(obj.getString("metrictype")));
            metric.setTemplateMetricType(ITypeEnum.getByNumber(obj.getString("templatemetrictype"), TemplateMetricType.class));
            metric.setValStr(obj.getString("valstr"));
            metric.setDataType(ITypeEnum.getByNumber(obj.getString("datatype"), ReportCellType.class));
            member = metric;
        } else {
            member = new DimMember();
        }
        member.setId(obj.getLong("id"));
        member.setNumber(obj.getString("number"));
        member.setName(obj.getString("name"));
        member.setDimType(dimType);
        long parentId = obj.getLong("parent.id");
        // A parent id of 0 becomes null, which convertToDimension treats as a root member.
        member.setParentId(parentId == 0L ? null : parentId);
        member.setLevel(obj.getInt("level"));
        member.setLongNumber(obj.getString("longnumber"));
        member.setSortCode(obj.getInt("sortcode"));
        // 0 when the member comes from no basedata record, so comparing source ids never fails
        member.setSourceId(obj.getLong("sourceid"));
        // A null enable counts as enabled, the same as for dimensions.
        member.setEnable(obj.get("enable") == null || obj.getBoolean("enable"));
        return member;
    }
}
