/*
 * Reads a template's dimension layout, which is split into row, column and page layouts whose
 * entries carry a level and a dimension id. It answers which dimension sits at a given location
 * and level, what its basedata type or name is, and whether a level is present. Layouts come
 * either from a ReportTemplate or from a DynamicObject converted through TemplateVOConverter. Type
 * and name lookups load the fpm_dimension record through a cached single-record load.
 * memberOfPosition searches all locations and levels 1 to 3 for a given member type and returns
 * the matching field name and entry name.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.mvc.converter.TemplateVOConverter;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class DimLayoutHelper {
    /**
     * Returns the basedata value of the dimension at this location and level. It returns null when
     * the level is absent, has no dimension id, or the dimension record is not found.
     */
    public static String getDimessionMemberType(DimLocation location, int level, DynamicObject dataEntity) {
        List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location, dataEntity);
        return obtainMemberType(level, layoutInfoLst);
    }

    public static String getDimessionMemberType(DimLocation location, int level, ReportTemplate template) {
        List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location, template.getDimLayout());
        return obtainMemberType(level, layoutInfoLst);
    }

    /**
     * Returns the dimension id of the first layout entry with this level; 0L means no entry had
     * that level.
     */
    public static Long getDimessionId(DimLocation location, int level, DynamicObject dataEntity) {
        List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location,dataEntity);
        Long dimessionId = 0L;
        for (TemplateLayout.LayoutInfo layoutInfo: layoutInfoLst){
            int currentLevel = layoutInfo.getLevel();
            if (level == currentLevel) {
                dimessionId = layoutInfo.getDimensionId();
                break;
            }
        }
        return dimessionId;
    }


    public static List<TemplateLayout.LayoutInfo> getLayoutInfoByLocation(DimLocation location, DynamicObject dataEntity) {
        TemplateLayout templateLayout = TemplateVOConverter.convertDimLayoutInfo(dataEntity);
        return getLayoutInfoByLocation(location, templateLayout);
    }

    /**
     * Always returns a new list, so callers may change it without touching the layout. A null
     * layout or a location other than ROW, COL or PAGE yields an empty list. Locations are
     * compared by their number, not by identity.
     */
    public static List<TemplateLayout.LayoutInfo> getLayoutInfoByLocation(DimLocation location, TemplateLayout templateLayout) {
        List<TemplateLayout.LayoutInfo> layoutInfoLst = new ArrayList<>(0);
        if(templateLayout != null){
            if(DimLocation.ROW.getNumber().equals(location.getNumber())) {
                layoutInfoLst.addAll(templateLayout.getRowLayout());
            }else if(DimLocation.COL.getNumber().equals(location.getNumber())) {
                layoutInfoLst.addAll(templateLayout.getColLayout());
            }else if(DimLocation.PAGE.getNumber().equals(location.getNumber())) {
                layoutInfoLst.addAll(templateLayout.getPageLayout());
            }
        }
        return layoutInfoLst;
    }

    /**
     * dimMember is a format pattern whose first argument is the level and second the lower-case
     * location number. For example, a pattern "dim%s%s" at level 2 of a location numbered "ROW"
     * gives "dim2row". The search follows DimLocation.values() and then levels 1, 2, 3, and the
     * first match wins. Null is returned when nothing matches.
     */
    public static Pair<String, String> memberOfPosition(DynamicObject dataEntity, String dimMember,DimsionEnums positionMember) {
        String attrName = null;
        String entryName = "colentryentity";
        DimLocation[] locations = DimLocation.values();
        int[] levels = new int[]{1, 2, 3};

        Pair<String, String> pair = null;
        background:
        for (DimLocation dimLocation : locations) {
            if (null != attrName) {
                break;
            } else {
                for (int level : levels) {
                    String dimessionType = getDimessionMemberType(dimLocation, level, dataEntity);
                    if (positionMember.getNumber().equals(dimessionType)) {
                        attrName = String.format(dimMember, level, dimLocation.getNumber().toLowerCase());
                        // A column location maps to colentryentity, a row location to
                        // rowentryentity, and any other location to pagedimentry.
                        entryName = DimLocation.COL.getNumber().equals(dimLocation.getNumber()) ? "colentryentity" : (DimLocation.ROW.getNumber().equals(dimLocation.getNumber()) ? "rowentryentity" : "pagedimentry");
                        pair = new MutablePair<>(attrName, entryName);
                        break background;
                    }
                }
            }
        }
        return pair;
    }

    /**
     * 维度中是否包含指定维度层级
     * @param dataEntity 模型
     * @param location 维度位置
     * @param level 维度层级
     * @return 是否包含
     */
    public static boolean isIncludeDimOfLvNum(DynamicObject dataEntity, DimLocation location, Integer level) {
        boolean bool = false;
        List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location,dataEntity);
        for (TemplateLayout.LayoutInfo layoutInfo: layoutInfoLst){
            // Levels are compared by value through compareTo, so two Integer objects holding the
            // same number match.
            if (layoutInfo.getLevel().compareTo(level) == 0) {
                bool = true;
                break;
            }
        }
        return bool;
    }

    /**
     * Performs the same check as the DynamicObject overload, but reads the layout already held by
     * the template instead of converting an entity.
     */
    public static boolean isIncludeDimOfLvNum(ReportTemplate template, DimLocation location, Integer level) {
        boolean bool = false;
        List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location, template.getDimLayout());
        for (TemplateLayout.LayoutInfo layoutInfo: layoutInfoLst){
            if (layoutInfo.getLevel().compareTo(level) == 0) {
                bool = true;
                break;
            }
        }
        return bool;
    }

    public static String getDimessionName(DimLocation location, int level, DynamicObject dataEntity){
        List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location, dataEntity);
        return obtainMemberName(level, layoutInfoLst);
    }

    private static String obtainMemberType(int level, List<TemplateLayout.LayoutInfo> layoutInfoLst) {
        return obtainMemberInfo(level, layoutInfoLst, "basedata");
    }

    private static String obtainMemberName(int level, List<TemplateLayout.LayoutInfo> layoutInfoLst) {
        return obtainMemberInfo(level, layoutInfoLst, "name");
    }

    /**
     * Only the first layout entry at the level is used. The dimension is loaded with just the one
     * property named by memberProp, which is "basedata" for the type and "name" for the name.
     */
    private static String obtainMemberInfo(int level, List<TemplateLayout.LayoutInfo> layoutInfoLst, String memberProp) {
        TemplateLayout.LayoutInfo seekLayoutInfo = null;
        for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoLst) {
            int currentLevel = layoutInfo.getLevel();
            if (level == currentLevel) {
                seekLayoutInfo = layoutInfo;
                break;
            }
        }

        // Without a matching entry or a dimension id, no load is attempted.
        if (!Objects.isNull(seekLayoutInfo) && !Objects.isNull(seekLayoutInfo.getDimensionId())) {
            DynamicObject dc = TmcDataServiceHelper.loadSingleFromCache(seekLayoutInfo.getDimensionId(), "fpm_dimension",
                    memberProp);
            if (Objects.isNull(dc)) {
                return null;
            }
            return dc.getString(memberProp);
        }else {
            return null;
        }
    }
}
