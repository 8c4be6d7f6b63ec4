/*
 * Recalculates the formula cells that depend on the scope rows (for example the opening and
 * closing subjects after roll data was added and the first period's opening was cleared): the
 * report's index tree and cell formulas are rebuilt so that added rows take part, and every cell
 * reached from the scope cells along the formulas (opening = previous closing, closing and
 * summary formulas) is recomputed in dependency order, in place.
 */
package kd.tmc.fpm.business.mvc.service.calculate.impl;

import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.formula.ReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateService;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;

public class ReportScopeCalculateServiceImpl implements ReportCalculateService {

    @Override
    public void calculateReport(ReportCalculateDTO reportCalculateDTO) {
        Report report = reportCalculateDTO.getReport();
        FundPlanSystem system = reportCalculateDTO.getSystem();
        if (report == null || system == null || EmptyUtil.isEmpty(reportCalculateDTO.getScopeData())) {
            return;
        }
        report.rebuildTree(system, false);
        // 明细模板或无科目维度的模板没有单元格公式
        ReportTreeNodeFormulaManager formulaManager = report.getFormulaManager(system, true);
        if (formulaManager == null) {
            return;
        }
        List<TreeNode> scopeNodes = report.getTreeNodeList(reportCalculateDTO.getScopeData());
        if (!scopeNodes.isEmpty()) {
            formulaManager.updateData(scopeNodes);
        }
    }
}
