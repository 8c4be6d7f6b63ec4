/*
 * Builds the dependency graph of cell formulas for a report calculation model, runs a first
 * calculation over it, and later recalculates dependent cells when one cell changes. Construction
 * goes through batchCacheHandle. A fresh CacheDAGManager gets one node per formula target with
 * edges to its operand nodes, then a DAGVisit with a ReCalculateNodeVisitListenerV2 walks the
 * graph, and finally the graph is serialized into the page cache. updateData restores the graph
 * from that cache, writes the changed value and visits from that cell, returning the cells the
 * listener collected for re-caching.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.spread.formula.CalculateCellDataVisitListener;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;
import kd.tmc.fpm.business.spread.formula.IFormulaCalculator;
import kd.tmc.fpm.business.spread.formula.IFormulaManagerV2;
import kd.tmc.fpm.business.spread.formula.ReCalculateNodeVisitListenerV2;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.spread.utils.ExcelUtils;

public class DAGFormulaManagerV2 implements IFormulaManagerV2, Serializable {


    private static Log logger = LogFactory.getLog(DAGFormulaManagerV2.class);

    /**
     * batchCacheHandle always assigns a CacheDAGManager here; updateData relies on that type to
     * reload the graph from the cache.
     */
    private IDAGManager<String> dagManager;
    private transient IDAGVisit<String> dagVisit;
    private transient IFormulaCalculator calculator;

    private DAGFormulaManagerV2() {
    }

    public DAGFormulaManagerV2(ReportCalcModel reportCalcModel) {
        this(reportCalcModel, Boolean.TRUE);
    }

    public DAGFormulaManagerV2(ReportCalcModel reportCalcModel, Boolean visitAllNode) {
        this(reportCalcModel, visitAllNode, null);
    }

    public DAGFormulaManagerV2(ReportCalcModel reportCalcModel, Boolean visitAllNode, TemplateType templateType) {
        this();
        batchCacheHandle(reportCalcModel, visitAllNode, templateType);
    }

    /**
     * Each call starts from a new CacheDAGManager with its own timestamp key. The graph is built
     * and first calculated in memory, then serialized once at the end.
     */
    public void batchCacheHandle(ReportCalcModel reportCalcModel, Boolean visitAllNode, TemplateType templateType) {
        CacheDAGManager<String> cacheDAGManager = new CacheDAGManager<>();
        dagManager = cacheDAGManager;
        initFormulaDAGGraphPrivate(reportCalcModel, visitAllNode, templateType);
        cacheDAGManager.batchCacheHandle();
    }

    @Override
    public List<CacheCell> updateData(CacheCell cacheCell, CellDataSource dataSource) {
        // The coordinate must match the operand names used as graph keys, since both are looked up
        // in the same manager.
        String coord = ExcelUtils.xy2Pos(cacheCell.getCol(), cacheCell.getRow());
        // The non-forced rebuild reads the cache only on the first call after this object is
        // created or deserialized, replacing the in-memory graph with the cached one.
        if (dagManager instanceof CacheDAGManager) {
            ((CacheDAGManager) dagManager).rebuild();
        }
        // A new visitor per call, so listeners from earlier updates are not carried over.
        dagVisit = new DAGVisit<>(dagManager);
        DAGNode<String> changeNode = dagManager.get(coord);
        // When no node exists for the coordinate, null is returned and the data source is left
        // unchanged.
        if (changeNode == null) {
            return null;
        }
        CacheCell cell = dataSource.getCell(cacheCell.getRow(), cacheCell.getCol());
        // The new value is written into the data source before the visit, so the listener works
        // from it.
        cell.setValue(cacheCell.getValue());

        CalculateCellDataVisitListener listener = new CalculateCellDataVisitListener(dataSource);
        dagVisit.addNodeVisitListener(listener);
        // Without ignoreCurrentNode, the changed node itself is visited as well as the nodes
        // depending on it.
        dagVisit.orderVisitNode(changeNode);
        Set<CacheCell> reCacheCellSet = listener.getReCacheCellSet();
        return new ArrayList<>(reCacheCellSet);
    }

    @Override
    public String serialize() {
        return FpmSerializeUtil.serializeJson(this);
    }

    @Override
    public void destroy() {
        dagManager.destroy();
    }

    /**
     * 初始化公式grap图
     *    1. 找到所有要计算的单元格 生成对应的公式列表
     *    2. 根据公式列表 生成依赖关系节点
     *    3. 遍历所有节点执行首次计算
     */
    private void initFormulaDAGGraphPrivate(ReportCalcModel reportCalcModel, Boolean visitAllNode, TemplateType templateType) {
        long currentTime = System.currentTimeMillis();
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        // Switches both node lookup and the first calculation to per-row mode; only the detail
        // branch can set it.
        boolean isByRow = false;
        boolean isDetail = templateType != null && templateType.isDetail();
        List<ReportCalcVal> dataVals;
        if (isDetail) {

            //对于细节层按照dataId分组处理公式, 合计层将dataId为空的分阶段处理
            dataVals = dataValList.stream().filter(d -> d.getDataId() != null).collect(Collectors.toList());
            // Rows holding detail data or a non-zero amount. A summary formula on row 7 joins the
            // first pass only if some value on row 7 has a dataId or a non-zero amount.
            Set<Integer> rows = dataValList.stream().filter(d -> d.getDataId() != null || isAmountGreaterThanZero(d)).map(ReportCalcVal::getRow).collect(Collectors.toSet());
            List<ReportCalcVal> sumDataVals = dataValList.stream().filter(d -> d.isSummary() && d.getFormula() != null && rows.contains(d.getRow())).collect(Collectors.toList());
            dataVals.addAll(sumDataVals);
            // More than 5000 values turn on per-row graphs and parallel visiting; at exactly 5000
            // the single graph is used.
            isByRow = dataVals.size() > 5000;
            // Copied because the lambda below needs an effectively final variable.
            boolean finalIsByRow = isByRow;
            dataVals.forEach(d -> initOrUpdateFormulaDAGGraphRelation(d, finalIsByRow));
        } else {
             // Outside detail templates, every value with a formula goes into a single graph.
             dataVals = dataValList.stream().filter(d -> d.getFormula() != null).collect(Collectors.toList());
            dataVals.forEach(d -> initOrUpdateFormulaDAGGraphRelation(d, false));
        }


        dagVisit = new DAGVisit<>(dagManager);

        // visitAllNode is unboxed and negated here, so it must not be null; the default TRUE
        // passes false.
        ReCalculateNodeVisitListenerV2 listener = new ReCalculateNodeVisitListenerV2(reportCalcModel, !visitAllNode);
        dagVisit.addNodeVisitListener(listener);
        if (isByRow) {
            dagVisit.visitAllNodesByRowParallel(false);
        } else {
            dagVisit.visitAllNodes(false);
        }
        //细节层合计公式维护
        if (isDetail) {
           // These summary formulas are linked after the first calculation, so they are not
           // computed now but are reached by later updateData visits. They always use the
           // single-graph lookup, even when isByRow was set.
           dataVals = dataValList.stream().filter(d -> d.getDataId() == null && d.isSummary() && d.getFormula() != null)
                    .collect(Collectors.toList());
            dataVals.forEach(d -> initOrUpdateFormulaDAGGraphRelation(d, false));
        }
        // Integer division gives whole seconds: 2500 ms logs 2.
        logger.info("initFormulaDAGGraphPrivate, costtime: " + (System.currentTimeMillis() - currentTime) / 1000);
    }

    /**
     * Gives the formula's left operand a node with one edge per right operand: left A with right B
     * and C gives A an edge to B and one to C. In per-row mode every lookup includes the value's
     * row, which keeps nodes of different rows apart. Summary formulas only add edges; their
     * node's formula is not set.
     */
    private void initOrUpdateFormulaDAGGraphRelation(ReportCalcVal reportCalcVal, boolean isByRow) {
        Formula formula = reportCalcVal.getFormula();
        if (formula == null) {
            return;
        }
        FormulaOperationVal leftOperation = formula.getLeftVal();

        List<FormulaOperationVal> rightOperationLst = formula.getRightValList();

        String leftOperationName = leftOperation.getName();
        int row = reportCalcVal.getRow();

        // No null check follows, so get is relied on to return a node for every name.
        DAGNode<String> dagNode = isByRow ? dagManager.get(row, leftOperationName) : dagManager.get(leftOperationName);
        for (FormulaOperationVal formulaOperation : rightOperationLst) {
            dagNode.addEdge(new DAGEdge<>(isByRow? dagManager.get(row, formulaOperation.getName()) : dagManager.get(formulaOperation.getName())));
        }
        if (!formula.isSummary()) {
            dagNode.setFormula(formula);
        }
    }

    public IFormulaCalculator getCalculator() {
        return calculator;
    }

    public void setCalculator(IFormulaCalculator calculator) {
        this.calculator = calculator;
    }

    public IDAGManager<String> getDagManager() {
        return dagManager;
    }

    public void setDagManager(IDAGManager<String> dagManager) {
        this.dagManager = dagManager;
    }

    public IDAGVisit<String> getDagVisit() {
        return dagVisit;
    }

    public void setDagVisit(IDAGVisit<String> dagVisit) {
        this.dagVisit = dagVisit;
    }

    /**
     * True only for AMOUNT cells with a non-null value that differs from zero after conversion to
     * BigDecimal: null or 0 gives false, -5 gives true.
     */
    private boolean isAmountGreaterThanZero(ReportCalcVal d) {
        ReportValueType valueType = d.getValueType();
        if (valueType != null && valueType.getReportCellType() == ReportCellType.AMOUNT) {
            Object value = d.getValue();
            return value == null ? false : NumberUtils.notEquals(CommonUtils.getBigDecimalValue(value), BigDecimal.ZERO);
        }
        return false;
    }


    /**
     * visit All Node
     *
     * @param calcModel
     */
    public static void visitAll(ReportCalcModel calcModel) {
        // Builds, calculates and caches a graph with all nodes visited and no template type; the
        // manager is not returned.
        DAGFormulaManagerV2 dagFormulaManagerV2 = new DAGFormulaManagerV2();
        dagFormulaManagerV2.batchCacheHandle(calcModel, Boolean.TRUE, null);
    }
}
