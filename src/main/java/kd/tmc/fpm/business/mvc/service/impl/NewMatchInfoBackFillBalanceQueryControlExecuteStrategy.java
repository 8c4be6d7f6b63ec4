/*
 * The matching step of a balance query: it matches and fills back like the control matching step,
 * but its validate step only requires the parameters to be placed in the plan and checks no
 * balance, since a balance query reports the balance instead of holding amounts against it.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public class NewMatchInfoBackFillBalanceQueryControlExecuteStrategy extends NewMatchInfoBackFillControlExecuteStrategy {

    public NewMatchInfoBackFillBalanceQueryControlExecuteStrategy(AbstractControlExecuteStrategy controlStrategyDelegate) {
        super(controlStrategyDelegate);
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        List<String> errList = checkMatchInfo();
        return errList.isEmpty() ? FpmOperateResult.success(ControlResult.success()) : FpmOperateResult.error(errList);
    }
}
