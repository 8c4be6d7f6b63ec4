/*
 * A processing step of analysis queries for virtual dimensions (such as the internal offset): it
 * adjusts the queried report data list in place before the data is shown.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 虚拟维度成员处理服务：按虚拟维度（如关联抵消）调整查询出的报表数据
 */
public interface IVirtualDimMemberProcessService {

    /**
     * 处理报表数据（就地修改）
     *
     * @param reportData 报表数据
     */
    void processVirtualDimMember(List<ReportData> reportData);
}
