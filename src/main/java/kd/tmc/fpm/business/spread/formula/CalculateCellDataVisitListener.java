/*
 * Listener of a formula graph walk after a cell changes: calculates each visited formula cell from
 * the cached cell values, and collects the cells whose value changed.
 */
package kd.tmc.fpm.business.spread.formula;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.extension.ConcurrentHashSet;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;
import kd.tmc.fpm.business.spread.formula.impl.FormulaCalculator;
import kd.tmc.fpm.spread.utils.ExcelUtils;

/**
 * 单元格变化后的重算：按依赖顺序计算带公式节点对应的缓存单元格，收集值发生变化的单元格
 */
public class CalculateCellDataVisitListener implements DAGNodeVisitListener<String> {

    /**
     * Supplies the cached cells for the visited node and for each operand the formula names.
     * Positions are turned into row and column by pos2Y and pos2X.
     */
    private final CellDataSource dataSource;

    private final IFormulaCalculator calculator = FormulaCalculator.INSTANCE;

    /**
     * Holds the cells whose value this walk changed. It is a concurrent set, so visits may come
     * from more than one thread, and a cell changed twice is kept once, as far as CacheCell's
     * equality allows.
     */
    private final Set<CacheCell> reCacheCellSet = new ConcurrentHashSet<>();

    public CalculateCellDataVisitListener(CellDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void visit(DAGNode<String> node) {
        // Nodes without a formula, such as plain input cells, are only walked through and are not
        // calculated.
        Formula formula = node.getFormula();
        if (formula == null) {
            return;
        }
        // A node whose value is not a valid position, or has no cell in the data source, is
        // skipped.
        CacheCell cell = getCell(node.getVal());
        if (cell == null) {
            return;
        }
        // An operand with no cell gives null, which the calculator counts as zero.
        BigDecimal result = calculator.calculate(formula, name -> {
            CacheCell operand = getCell(name);
            return operand == null ? null : operand.getValue();
        });
        Object oldVal = cell.getValue();
        // Only a numeric change marks the cell. compareTo ignores scale, so an old "1.50" against
        // a result of 1.5 is not rewritten. A null old value always takes the result, even when
        // the result is zero.
        if (oldVal == null || FormulaCalculator.toBigDecimal(oldVal).compareTo(result) != 0) {
            cell.setValue(result);
            reCacheCellSet.add(cell);
        }
    }

    /**
     * Returns null instead of throwing when pos2Y or pos2X reject the text with
     * IllegalArgumentException, so a bad name counts as a missing cell.
     */
    private CacheCell getCell(String pos) {
        try {
            return dataSource.getCell(ExcelUtils.pos2Y(pos), ExcelUtils.pos2X(pos));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns the live set, so the caller also sees cells added by any visits that come after this
     * call.
     */
    public Set<CacheCell> getReCacheCellSet() {
        return reCacheCellSet;
    }
}
