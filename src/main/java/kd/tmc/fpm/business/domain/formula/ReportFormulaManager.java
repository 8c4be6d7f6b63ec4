/*
 * Builds a dependency graph of ReportData ids from formulas and recomputes dependent rows when
 * source rows change. initManager indexes the report rows by id and links each formula's result id
 * to its operand ids. visitAll or updateData then attach a CalculateReportDataValVisitListener
 * that writes new amounts straight onto the indexed rows. Because the map holds the same instances
 * as the ReportDataSource list, changes show up in the caller's report. initManager must run
 * before updateData, which uses dagManager and reportDataMap.
 */
package kd.tmc.fpm.business.domain.formula;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.helper.FormulaManagerHelper;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;
import kd.tmc.fpm.business.spread.formula.impl.DAGEdge;
import kd.tmc.fpm.business.spread.formula.impl.DAGManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGVisit;

/**
 * 财务报表公式管理器
 */
public class ReportFormulaManager implements IReportFormulaManager<ReportData> {

    private IDAGManager<Long> dagManager;
    private IDAGVisit<Long> dagVisit;
    private Map<Long, Formula> formulaMap;
    private Map<Long, ReportData> reportDataMap;

    /**
     * 为true时，初始化后重新计算所有节点
     */
    private boolean visitAll;

    public ReportFormulaManager(){
    }

    /**
     * The graph is built first so that the full recompute, run only when isVisitAll is true, has
     * nodes to visit.
     */
    public ReportFormulaManager(ReportDataSource report, Map<Long, Formula> formulaMap, boolean isVisitAll){
        initManager(report, formulaMap);
        visitAll = isVisitAll;
        visitAll();
    }

    /**
     * 初始化依赖图
     * @param data
     * @param formulaMap
     */
    private void initManager(ReportDataSource data, Map<Long, Formula> formulaMap){
        dagManager = new DAGManager<>();
        // Rows with a null id are dropped, and for a repeated id the later row wins.
        reportDataMap = data.getReportDataList()
                .stream().filter(o -> o.getId() != null)
                .collect(Collectors
                        .toConcurrentMap(ReportData::getId, Function.identity(), (a, b) -> b) );
        this.formulaMap = formulaMap;
        // reportDataMap must be filled before this call, because only formulas whose result id is
        // a known row are linked.
        initDAGManager(formulaMap);
    }

    /**
     * 全部计算
     */
    private void visitAll(){
        if(visitAll){
            CalculateReportDataValVisitListener listener = new CalculateReportDataValVisitListener(reportDataMap, formulaMap);
            dagVisit.addNodeVisitListener(listener);
            Collection<DAGNode<Long>> nodeList = dagManager.getVertexMap().values();
            // Every vertex is visited in parallel with the second argument false; recomputed rows
            // are not returned, only updated in place.
            nodeList.parallelStream().forEach(node -> dagVisit.visitNode(node, false));
        }
    }

    @Override
    public List<ReportData> updateData(ReportData updateVal) {
        List<ReportData> updateValList = new ArrayList<>(1);
        updateValList.add(updateVal);
        return updateData(updateValList);
    }

    /**
     * 1.根据更新val更新所关联的报表数据
     * 2.关联时更新修改的所有叶子节点
     */
    @Override
    public List<ReportData> updateData(List<ReportData> updateValList) {
        // A new visitor per call, so listeners registered on the previous instance are not
        // triggered here.
        dagVisit = new DAGVisit<>(dagManager);
        //更新所有子节点的值
        updateValList.parallelStream().forEach(updateVal ->{
            // 更新报表数据
            ReportData reportData = reportDataMap.get(updateVal.getId());
            // 更新可能不是所有的分录，找不到时略过
            if (reportData != null) {
                // Only actual, locked and plan amounts are copied from the update; other metrics
                // keep their stored values, and updates whose id is not in the report are ignored.
                reportData.setActAmt(updateVal.getActAmt());
                reportData.setLockAmt(updateVal.getLockAmt());
                reportData.setPlanAmt(updateVal.getPlanAmt());
            }
        });
        CalculateReportDataValVisitListener listener = new CalculateReportDataValVisitListener(reportDataMap, formulaMap);
        dagVisit.addNodeVisitListener(listener);
        // The visit starts from the ids of all update values, including ids not found in the
        // report.
        List<Long> updateIdList = updateValList.stream().map(d -> d.getId()).collect(Collectors.toList());
        FormulaManagerHelper.doOrderVisitNode(dagManager, dagVisit, updateIdList, false);
        return new ArrayList<>(listener.getReCalcValSet());
    }

    /**
     * 初始化DAG节点
     * @param formulaMap
     */
    private void initDAGManager(Map<Long, Formula> formulaMap){
        // 初始化dag节点， 通过公式组成图相关的DAG节点
        for(Map.Entry<Long, Formula> formulaEntry : formulaMap.entrySet()){
            // 只处理报表数据中存在的节点
            if (reportDataMap.containsKey(formulaEntry.getKey())) {
                // 初始化节点关系
                initDAGRelation(formulaEntry.getValue());
            }
        }
        dagVisit = new DAGVisit<>(dagManager);
    }
 
    /**
     * 初始化节点关系
     * @param formula
     */
    private void initDAGRelation(Formula formula){
        FormulaOperationVal leftOperation = formula.getLeftVal();
        List<FormulaOperationVal> rightOperationLst = formula.getRightValList();

        String leftOperationName = leftOperation.getName();
        // Operand names are parsed as Long ids, and each right operand gets an edge from the
        // result node, so edges point from a computed row to the rows it depends on.
        DAGNode<Long> leftNode = dagManager.get(Long.valueOf(leftOperationName));
        for(FormulaOperationVal formulaOperation : rightOperationLst){
            DAGNode<Long> rightNode = dagManager.get(Long.valueOf(formulaOperation.getName()));
            DAGEdge<Long> nodesEdge = new DAGEdge<>(rightNode);
            leftNode.addEdge(nodesEdge);
        }
    }


    /**
     * 静态方法，初始化后计算所有数据
     * @param report
     * @param formulaMap
     */
    public static void updateAllData(ReportDataSource report, Map<Long, Formula> formulaMap){
        // Uses the no-arg constructor so the full visit runs once, after setVisitAll(true); the
        // manager is not returned, and the only effect is the in-place updates on the report rows.
        ReportFormulaManager manager = new ReportFormulaManager();
        manager.initManager(report, formulaMap);
        manager.setVisitAll(true);
        manager.visitAll();
    }

    public boolean isVisitAll() {
        return visitAll;
    }

    public void setVisitAll(boolean visitAll) {
        this.visitAll = visitAll;
    }

}
