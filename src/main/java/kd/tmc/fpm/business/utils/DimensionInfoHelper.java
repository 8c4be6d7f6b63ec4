/*
 * Reads dimension values out of report rows and builds their dimension coordinates
 * (DimensionInfoBean). The dimension list and the value list of a row are parallel. A row's key
 * in a report is its values in the report template's dimensions (detail fields and virtual
 * dimensions left out), in template order, which is also how the report's index tree is laid out.
 * The opening/closing subject pairs come from the closing (ENDING) accounts, whose associated
 * account is the opening account they carry over to.
 */
package kd.tmc.fpm.business.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * Static lookups over a row's two parallel lists, the template dimensions and their values, which
 * are read by the same index. The class also holds the opening/closing subject maps built from the
 * subject dimension of a fund plan system.
 */
public class DimensionInfoHelper {

    /**
     * 主维度（非明细、非虚拟维度）中指定类型维度的值
     */
    public static Object getMainDimVal(List<TemplateDim> dimList, List<Object> dimValList, DimensionType dimType) {
        // The loop runs only to the shorter list (see size), so a null list returns null without
        // reading anything. When two main dimensions share the type, only the first match is
        // returned.
        for (int i = 0; i < size(dimList, dimValList); i++) {
            TemplateDim dim = dimList.get(i);
            // Null entries in the dimension list are skipped, but they still use up an index, so
            // the values stay aligned.
            if (dim != null && !dim.isDetailDim() && dim.getDimType() == dimType) {
                return dimValList.get(i);
            }
        }
        return null;
    }

    /**
     * 指定维度的值
     */
    public static Object getDimVal(List<TemplateDim> dimList, List<Object> dimValList, Long dimensionId) {
        for (int i = 0; i < size(dimList, dimValList); i++) {
            TemplateDim dim = dimList.get(i);
            // Objects.equals is used, so a null dimensionId matches a dimension whose id is null.
            if (dim != null && Objects.equals(dim.getDimensionId(), dimensionId)) {
                return dimValList.get(i);
            }
        }
        return null;
    }

    /**
     * 指定类型（明细维度再按明细类型）的维度值
     */
    public static Object getDimVal(List<TemplateDim> dimList, List<Object> dimValList, DimensionType dimType, DetailDimType detailDimType) {
        for (int i = 0; i < size(dimList, dimValList); i++) {
            TemplateDim dim = dimList.get(i);
            // A null detailDimType accepts any detail type. Otherwise the detail type must match
            // as well, so two detail dimensions of the same DimensionType can be told apart.
            if (dim != null && dim.getDimType() == dimType && (detailDimType == null || dim.getDetailDimType() == detailDimType)) {
                return dimValList.get(i);
            }
        }
        return null;
    }

    /**
     * 数据的全部维度坐标
     */
    public static DimensionInfoBean getDimensionInfoBean(ReportData reportData) {
        // Keeps every non-null dimension of the row, detail and virtual ones included, in the
        // row's own order.
        return getDimensionInfoBean(reportData.getDimList(), reportData.getDimValList());
    }

    /**
     * 数据在报表中的坐标：按模板维度顺序（不含明细、虚拟维度）取数据的值
     */
    public static DimensionInfoBean getDimensionInfoBean(ReportData reportData, ReportTemplate template) {
        DimensionInfoBean bean = new DimensionInfoBean();
        // Entries follow the template's order, not the row's, so two rows that list their
        // dimensions in different orders still give equal beans. Each kept template dimension
        // always adds one entry, so beans of one template have the same length.
        for (TemplateDim templateDim : template.getAllTemplateDim()) {
            if (templateDim.isDetailDim() || templateDim.isViDim()) {
                continue;
            }
            bean.addDimensionInfo(templateDim.getDimensionId(), reportData.getDimValByDimensionId(templateDim.getDimensionId()));
        }
        return bean;
    }

    public static DimensionInfoBean getDimensionInfoBean(List<TemplateDim> dimList, List<Object> dimValList) {
        // The filter accepts every dimension, so only null entries are dropped.
        return getDimensionInfoBean(dimList, dimValList, dim -> true);
    }

    /**
     * 满足条件的维度的坐标
     */
    public static DimensionInfoBean getDimensionInfoBean(List<TemplateDim> dimList, List<Object> dimValList, Predicate<TemplateDim> filter) {
        DimensionInfoBean bean = new DimensionInfoBean();
        for (int i = 0; i < size(dimList, dimValList); i++) {
            TemplateDim dim = dimList.get(i);
            // Entries are added in list order, and bean equality depends on that order.
            if (dim != null && filter.test(dim)) {
                bean.addDimensionInfo(dim.getDimensionId(), dimValList.get(i));
            }
        }
        return bean;
    }

    public static DimensionInfoBean getDimensionInfoBeanByFilter(ReportData reportData, Predicate<TemplateDim> filter) {
        return getDimensionInfoBean(reportData.getDimList(), reportData.getDimValList(), filter);
    }

    /**
     * 数据的主维度坐标（不含明细、虚拟维度）
     */
    public static DimensionInfoBean getMainDimensionInfoBean(ReportData reportData) {
        // The null check on getDimType comes before isMainDimensionType is called on it.
        return getDimensionInfoBeanByFilter(reportData, dim -> !dim.isDetailDim() && dim.getDimType() != null && dim.getDimType().isMainDimensionType());
    }

    /**
     * 替换坐标中某维度的值，坐标不含该维度时不变
     */
    public static void replaceDimValue(DimensionInfoBean dimensionInfoBean, Long dimensionId, Object value) {
        dimensionInfoBean.replaceValueIfContains(dimensionId, value);
    }

    /**
     * 数据在指定明细维度上的取值，key：维度 id
     */
    public static Map<Long, Object> getDetailDimValueMap(ReportData reportData, Set<Long> detailDimIds) {
        // The LinkedHashMap keeps the iteration order of detailDimIds.
        Map<Long, Object> result = new LinkedHashMap<>(detailDimIds.size());
        for (Long detailDimId : detailDimIds) {
            result.put(detailDimId, reportData.getDimValByDimensionId(detailDimId));
        }
        return result;
    }

    /**
     * 明细维度取值都相同的数据
     */
    public static Predicate<ReportData> getDetailFieldMatchFilter(Map<Long, Object> detailDimValueMap) {
        // An empty map matches every row, because allMatch over no entries is true. Values go
        // through sameValue, so a Long 7 and an Integer 7 count as the same.
        return reportData -> detailDimValueMap.entrySet().stream()
                .allMatch(entry -> sameValue(entry.getValue(), reportData.getDimValByDimensionId(entry.getKey())));
    }

    /**
     * 期初、期末科目对应关系：endToBegin 为 false 时 key 为期初科目、value 为期末科目，为 true 时相反
     */
    public static Map<Long, Long> getBeginEndSubjectMap(FundPlanSystem system, boolean endToBegin) {
        // putIfAbsent keeps the first pair for each key. For example, when closing accounts 11 and
        // 12 both carry to opening account 1 and endToBegin is false, the result holds 1→11 only.
        Map<Long, Long> result = new LinkedHashMap<>(8);
        for (AccountMember ending : listEndingWithBeginning(system)) {
            Long beginId = ending.getAssociateAccount().getId();
            if (endToBegin) {
                result.putIfAbsent(ending.getId(), beginId);
            } else {
                result.putIfAbsent(beginId, ending.getId());
            }
        }
        return result;
    }

    /**
     * 自动取数的期初科目：key 期末科目，value 结转到的期初科目
     */
    public static Map<Long, Long> getAutoPlanAmtBeginEndSubjectReverseMap(FundPlanSystem system) {
        return getBeginEndSubjectMap(system, true);
    }

    /**
     * 有期初、期末对应关系的科目 id：ending 为 true 取期末科目，否则取期初科目
     */
    public static Set<Long> listBeginEndSubjectIds(FundPlanSystem system, boolean ending) {
        // The end-to-begin map is built even when ending is false. Its values can repeat, and the
        // LinkedHashSet removes the duplicates in first-seen order.
        Map<Long, Long> endToBegin = getBeginEndSubjectMap(system, true);
        return new LinkedHashSet<>(ending ? endToBegin.keySet() : endToBegin.values());
    }

    /**
     * Gives an empty list when the system has no main SUBJECTS dimension. Otherwise it gives the
     * closing accounts that have an associated account, in member-list order.
     */
    private static List<AccountMember> listEndingWithBeginning(FundPlanSystem system) {
        List<AccountMember> result = new ArrayList<>(8);
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        if (subjectDim == null) {
            return result;
        }
        for (DimMember member : subjectDim.getAllDimMemberList()) {
            // Members of the subject dimension that are not AccountMember instances have no period
            // direction and are left out.
            if (!(member instanceof AccountMember)) {
                continue;
            }
            AccountMember account = (AccountMember) member;
            if (account.getPeriodDirection() == PeriodDirection.ENDING && account.getAssociateAccount() != null) {
                result.add(account);
            }
        }
        return result;
    }

    private static int size(List<TemplateDim> dimList, List<Object> dimValList) {
        // For example, 3 dimensions and 2 values give 2, so the third dimension is never read.
        return dimList == null || dimValList == null ? 0 : Math.min(dimList.size(), dimValList.size());
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            // Numbers are compared by longValue, so a decimal part is cut off before comparing.
            // For example, 7.9 and 7 are equal here.
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return Objects.equals(a, b);
    }

    private DimensionInfoHelper() {
    }
}
