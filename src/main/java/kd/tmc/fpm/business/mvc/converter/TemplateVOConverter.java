/*
 * Reads the dimension layout of a template form (fpm_template or its backup): each row of the
 * dimension setting entry puts a dimension (dimbd) at a location (type: PAGE, ROW or COL) and a
 * level; an expanded (isopen) dimension shows its chosen members side by side.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;

public class TemplateVOConverter {

    public static final String DIM_SETTING_ENTRY = "dimsettingentry";

    private TemplateVOConverter() {
    }

    public static TemplateLayout convertDimLayoutInfo(DynamicObject template) {
        TemplateLayout layout = new TemplateLayout();
        layout.setTemplateType(TemplateType.getByNumber(template.getString("templatetype")));
        List<TemplateLayout.LayoutInfo> infoList = new ArrayList<>(8);
        DynamicObjectCollection rows = template.getDynamicObjectCollection(DIM_SETTING_ENTRY);
        if (rows != null) {
            for (DynamicObject row : rows) {
                DimLocation location = DimLocation.getByNumber(row.getString("type"));
                if (location == null) {
                    continue;
                }
                TemplateLayout.LayoutInfo info = new TemplateLayout.LayoutInfo();
                long dimId = row.getLong("dimbd.id");
                info.setDimensionId(dimId == 0L ? null : dimId);
                info.setDimensionName(row.getString("dimbd.name"));
                info.setDimLocation(location);
                info.setLevel(row.getInt("level"));
                info.setVisible(isVisible(row));
                info.setExpand(row.getBoolean("isopen"));
                if (info.isExpand()) {
                    info.setExpandMembers(memberIds(row));
                }
                infoList.add(info);
            }
        }
        layout.setDimLayoutInfoList(infoList);
        return layout;
    }

    /** A dimension row is shown unless its isvisible field says otherwise. */
    static boolean isVisible(DynamicObject row) {
        return row.get("isvisible") == null || row.getBoolean("isvisible");
    }

    /** The member ids chosen on a dimension setting row (the plantemplatemember multi-select). */
    static List<Long> memberIds(DynamicObject row) {
        List<Long> ids = new ArrayList<>(8);
        DynamicObjectCollection members = row.getDynamicObjectCollection("plantemplatemember");
        if (members != null) {
            for (DynamicObject member : members) {
                long id = member.getLong("fbasedataid.id");
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }
}
