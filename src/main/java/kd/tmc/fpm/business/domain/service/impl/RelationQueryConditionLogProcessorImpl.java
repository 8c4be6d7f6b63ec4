/*
 * Query condition processor of relation analysis queries that only logs each query's conditions:
 * the dimensions, member counts, main-table and effect flags and report ids. It changes nothing.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;

/**
 * 关联查询条件日志处理器：记录关联分析表每次查询的维度条件
 */
public class RelationQueryConditionLogProcessorImpl implements QueryConditionProcessor<ReportDataQueryObject> {

    private static final Log logger = LogFactory.getLog(RelationQueryConditionLogProcessorImpl.class);

    @Override
    public void beforeSearch(ReportDataQueryObject queryDTO) {
        List<String> dims = queryDTO.getDimIdList().stream().map(Dimension::getNumber).collect(Collectors.toList());
        List<Integer> sizes = queryDTO.getDimValList().stream().map(vals -> vals == null ? 0 : vals.size()).collect(Collectors.toList());
        logger.info("[RelationQueryCondition] dims:{}, member counts:{}, mainTable:{}, effectFlag:{}, reportIds:{}",
                dims, sizes, queryDTO.getMainTable(), queryDTO.getEffectFlag(), queryDTO.getReportIdS());
    }
}
