/*
 * Reads the business bills that a match rule takes values from.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.List;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;

public interface IMatchRuleBizBillQueryService {

    /** The bills of the parameter's entity that meet its conditions, with the fields asked for. */
    List<BillBizInfo> queryBillBizInfoS(MatchRuleBizBillQParam param);
}
