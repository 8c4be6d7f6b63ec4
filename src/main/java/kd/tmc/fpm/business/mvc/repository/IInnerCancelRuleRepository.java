/*
 * Loads the inner trade rules that match an inner-cancel rule query parameter.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.tmc.fpm.business.domain.model.innertrade.InnerTradeRule;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRuleParam;

public interface IInnerCancelRuleRepository {

    List<InnerTradeRule> loadInnerTradeRule(InnerCancelRuleParam condition);
}
