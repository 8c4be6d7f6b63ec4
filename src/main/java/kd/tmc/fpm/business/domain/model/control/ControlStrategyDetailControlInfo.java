/*
 * Holds the control strategies loaded for one control run, without duplicates, and hands out the
 * DetailControlInfo of the first strategy that applies to a control parameter's system, report type
 * and report org (a DetailControlInfo without a strategy when none applies).
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * 控制策略的明细控制信息：按执行参数的体系、编报类型、编报主体找到适用策略
 */
public class ControlStrategyDetailControlInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<ControlStrategy> controlStrategyList = new ArrayList<>(8);

    public void addControlStrategy(List<ControlStrategy> controlStrategies) {
        if (controlStrategies != null) {
            controlStrategies.stream().filter(s -> s != null && !controlStrategyList.contains(s)).forEach(controlStrategyList::add);
        }
    }

    /**
     * 执行参数适用的策略的明细控制信息；没有适用策略时其策略为空
     */
    public DetailControlInfo getDetailControlInfo(ControlExecuteParam controlExecuteParam) {
        ControlStrategy strategy = controlStrategyList.stream()
                .filter(s -> s.isApply(controlExecuteParam.getSystemId(), controlExecuteParam.getReportTypeId(), controlExecuteParam.getReportOrgId()))
                .findFirst()
                .orElse(null);
        return new DetailControlInfo(strategy);
    }

    public List<ControlStrategy> getControlStrategyList() {
        return controlStrategyList;
    }

    public void setControlStrategyList(List<ControlStrategy> controlStrategyList) {
        this.controlStrategyList = controlStrategyList;
    }
}

