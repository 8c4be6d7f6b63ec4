/*
 * Supplies the data and the rules of an internal-offset comparison: report rows as flat maps keyed
 * by the match scheme's field numbers (with the row id under "id"), and the rule groups that
 * decide when two such maps match.
 */
package kd.tmc.fpm.business.service.interior.offset.service.compare.provider;

import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;

public interface IInternalOffsetDataProvider {

    /**
     * 报表数据转为比对数据
     */
    List<Map<String, Object>> buildCompareDataMap(List<ReportDataQueryResult> datas);

    /**
     * 按匹配方案构建比对规则，每个内层列表为一个规则组
     */
    List<List<CompareRule>> getRule(AccurateMatchScheme scheme);
}
