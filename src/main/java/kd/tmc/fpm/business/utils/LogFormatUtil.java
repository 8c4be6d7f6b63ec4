/*
 * Formats model objects for log output.
 */
package kd.tmc.fpm.business.utils;

import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * Turns a coordinate bean into readable text by looking up dimension and member names in the fund
 * plan system.
 */
public class LogFormatUtil {

    /**
     * 以“维度名称:成员名称(成员id)”格式输出维度组合，维度或成员在体系中找不到时输出 id
     */
    public static String formatDimensionBeanInfo(DimensionInfoBean bean, FundPlanSystem system) {
        if (bean == null) {
            return "null";
        }
        List<Long> dimIds = bean.getDimensionIdList();
        List<Object> memberIds = bean.getMemberIdList();
        StringBuilder sb = new StringBuilder("[");
        // The count comes from the dimension ids. When the member list is shorter, the missing
        // members print as "null".
        int size = dimIds == null ? 0 : dimIds.size();
        for (int i = 0; i < size; i++) {
            Long dimId = dimIds.get(i);
            Object memberId = memberIds != null && i < memberIds.size() ? memberIds.get(i) : null;
            // Each entry scans the system's dimension list from the start. With a null system
            // every entry prints as ids.
            Dimension dimension = system == null ? null : system.getDimList().stream()
                    .filter(d -> Objects.equals(d.getId(), dimId)).findFirst().orElse(null);
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(dimension == null ? String.valueOf(dimId) : dimension.getName()).append(':');
            DimMember member = null;
            // A member name is looked up only for Long member ids. For example, dimension 1 named
            // X with member 101 named Y, followed by an unknown dimension 2 with no member, prints
            // "[X:Y(101), 2:null]".
            if (dimension != null && memberId instanceof Long) {
                member = dimension.getAllDimMemberList().stream()
                        .filter(m -> Objects.equals(m.getId(), memberId)).findFirst().orElse(null);
            }
            sb.append(member == null ? String.valueOf(memberId) : member.getName() + "(" + memberId + ")");
        }
        return sb.append(']').toString();
    }
}
