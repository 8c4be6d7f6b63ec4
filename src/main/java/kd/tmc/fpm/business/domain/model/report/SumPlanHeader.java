/*
 * The page dimension members chosen when a summary plan is opened; the summary plan manage service
 * builds the spreadsheet data manager for those members.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 汇总计划表头：页面维度所选成员
 */
public class SumPlanHeader implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Long> pageDimMemberIds = new ArrayList<>(4);

    public List<Long> getPageDimMemberIds() {
        return pageDimMemberIds;
    }

    public void setPageDimMemberIds(List<Long> pageDimMemberIds) {
        this.pageDimMemberIds = pageDimMemberIds;
    }
}

