/*
 * Holds a report laid out as a grid of ReportCalcVal cells, split into page-dimension,
 * column-header, row-header, body and extra lists, plus optional row and column trees with their
 * grid offsets. getReportCalcVal works out which region a (col, row) position falls in and reads
 * the list that owns it. In the body it uses index arithmetic on dataValList when both trees are
 * set, and a linear search otherwise. The getDimensionInfo methods turn a position into a
 * DimensionInfoBean by joining the page dimensions with what the trees give for that position. A
 * row-grouped map of dataValList and the cached body maxima are built lazily from whatever
 * dataValList holds at first use.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections.MapUtils;

public class ReportCalcModel implements Serializable {

    /**
     * Cells of the page area; every DimensionInfoBean built here gets each one's dimension id and
     * value, in list order.
     */
    private List<ReportCalcVal> pageDimValList;
    /**
     * Searched by getReportCalcVal when col is below colOffset and row is at or above rowOffset.
     */
    private List<ReportCalcVal> colDimValList;
    /**
     * Searched by getReportCalcVal when row is below rowOffset, whatever the column.
     */
    private List<ReportCalcVal> rowDimValList;

    /**
     * Body cells. With both trees set, getReportCalcVal expects them in row-major order, with one
     * entry for each pair of a row leaf and a column leaf.
     */
    private List<ReportCalcVal> dataValList;

    /**
     * Fallback for any position outside the header and body regions.
     */
    private List<ReportCalcVal> extValList;

    /**
     * 指标树
     */
    private transient DimensionIndexTree indexTree;

    /**
     * 行树
     */
    private ReportCalcTree rowTree;

    /**
     * 列树
     */
    private ReportCalcTree colTree;

    /**
     * 行树在表格上的偏移
     */
    private int colOffset;

    /**
     * 列树在表格上的偏移
     */
    private int rowOffset;

    /**
     * 按行号分组的ReportCalcVal数据
     */
    private Map<Integer, List<ReportCalcVal>> detailReportCalcValGroupByRow;

    /**
     * Every list starts empty so the lookups and the page-dimension loops never meet null;
     * dataValList gets a larger initial capacity.
     */
    public ReportCalcModel() {
        this.pageDimValList = new ArrayList<>(4);
        this.colDimValList = new ArrayList<>(4);
        this.rowDimValList = new ArrayList<>(4);
        this.dataValList = new ArrayList<>(512);
        this.extValList = new ArrayList<>(4);
    }

    /**
     * Same result as the both-trees path of getDimensionInfoBean, but when either tree is missing
     * it fails with a message naming row and col instead of using the column-only walk.
     */
    @Deprecated
    public DimensionInfoBean getFixedTemplateDimensionInfo(int col, int row) {
        DimensionInfoBean pageDimInfoBean = new DimensionInfoBean();
        for (ReportCalcVal reportCalcVal : pageDimValList) {
            pageDimInfoBean.getDimensionIdList().add(reportCalcVal.getDimensionId());
            pageDimInfoBean.getMemberIdList().add(reportCalcVal.getValue());
        }

        DimensionInfoBean colDimList = null;
        DimensionInfoBean rowDimList = null;


        if (colTree == null || rowTree == null) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "通过行列号获取维度信息失败，对应的行或列树为空。row=%1$s，col=%2$s。"
                    , "ReportCalcModel_0", "tmc-fpm-business", new Object[]{}), row, col));
        }
        colDimList = colTree.getDimInfoByLocation(col, this.colOffset);
        rowDimList = rowTree.getDimInfoByLocation(row, this.rowOffset);

        return DimensionInfoBean.concat(colDimList, rowDimList, pageDimInfoBean);
    }

    public DimensionInfoBean getDimensionInfo(int col, int row) {
        return getDimensionInfoBean(col, row, true);
    }

    public DimensionInfoBean getDimensionInfoWithVirtual(int col, int row) {
        return getDimensionInfoBean(col, row, false);
    }

    /**
     * needFilterVirtual only matters in the column-only branch, where nodes marked as virtual
     * cells are left out; the both-trees branch returns whatever the trees give.
     */
    private DimensionInfoBean getDimensionInfoBean(int col, int row, boolean needFilterVirtual) {
        DimensionInfoBean dimensionInfoBean = null;
        DimensionInfoBean pageDimInfoBean = new DimensionInfoBean();
        for (ReportCalcVal reportCalcVal : pageDimValList) {
            pageDimInfoBean.getDimensionIdList().add(reportCalcVal.getDimensionId());
            pageDimInfoBean.getMemberIdList().add(reportCalcVal.getValue());
        }
        DimensionInfoBean colDimList;
        DimensionInfoBean rowDimList;
        if (colTree != null && rowTree != null) {
            colDimList = colTree.getDimInfoByLocation(col, this.colOffset);
            rowDimList = rowTree.getDimInfoByLocation(row, this.rowOffset);

            dimensionInfoBean = DimensionInfoBean.concat(colDimList, rowDimList, pageDimInfoBean);
        } else if (colTree != null) {
            colDimList = new DimensionInfoBean();
            List<ReportCalcValTreeNode> leafList = colTree.getLeafList();
            List<ReportCalcVal> reportCalcValByRow = getReportCalcValByRow(row);
            // Collectors.toMap throws IllegalStateException if two cells of the row share a
            // column, so a row must hold at most one cell per column.
            Map<Integer, ReportCalcVal> rowDataByColMap = reportCalcValByRow.stream().collect(Collectors.toMap(ReportCalcVal::getCol, Function.identity()));
            for (ReportCalcValTreeNode node : leafList) {
                ReportCalcVal currLeafCalcVal = node.getCalcVal();
                // A leaf under a non-root parent is walked only when its span from getCol to
                // getEndCol contains col; leaves with no parent or directly under the root are
                // always walked.
                if (node.getParent() != null && node.getParent() != colTree.getRoot() && (currLeafCalcVal.getCol() > col || currLeafCalcVal.getEndCol() < col)) {
                    continue;
                }

                // Climbs from the leaf up to just below the root, adding at most one dimension per
                // node.
                while (node != null && node != colTree.getRoot()) {
                    // Skip and remark nodes add nothing, but the climb goes on past them.
                    if (node.isSkipVal() || node.isRemark()) {
                        node = node.getParent();
                        continue;
                    }
                    ReportCalcVal calcVal = node.getCalcVal();
                    Long dimensionId = calcVal.getDimensionId();
                    ReportCalcVal cell = rowDataByColMap.get(calcVal.getCol());
                    // If the row has no cell under this node's column, the node adds nothing.
                    if (Objects.isNull(cell)) {
                        node = node.getParent();
                        continue;
                    }
                    Object value = cell.getValue();
                    boolean isDim = true;
                    // A node whose value equals its dimension id takes its member from the row's
                    // cell. Any other node counts only if its span covers col, and then its own
                    // value is the member. Example: a node at col 3 whose value equals its id,
                    // with the row's col-3 cell holding M, adds (id, M) for any col.
                    if (!dimensionId.equals(calcVal.getValue())) {
                        if (calcVal.getCol() <= col && calcVal.getEndCol() >= col) {
                            value = calcVal.getValue();
                        } else {
                            isDim = false;
                        }
                    }
                    //过滤虚拟单元维度
                    if (needFilterVirtual) {
                        isDim = !calcVal.isVirtualCell() && isDim;
                    }
                    if (isDim) {
                        colDimList.getDimensionIdList().add(dimensionId);
                        colDimList.getMemberIdList().add(value);
                    }
                    node = node.getParent();

                }

            }
            dimensionInfoBean = DimensionInfoBean.concat(colDimList, pageDimInfoBean);
        } else {
            // Reached whenever the column tree is missing, whether or not a row tree exists.
            throw new KDBizException(ResManager.loadKDString("行列维信息异常","ReportCalcModel_1", "tmc-fpm-business", new Object[]{}));
        }
        return dimensionInfoBean;
    }


    /**
     * Cached maximum row and column of dataValList, used as the body bounds when the matching tree
     * is missing. 0 means not yet computed, so a true maximum of 0 is recomputed on every call.
     */
    private int maxDataValRow = 0;
    private int maxDataValCol = 0;

    /**
     * 通过行和列获取报表数据值对象
     *
     * @param col 列
     * @param row 行
     * @return 报表数据值对象
     */
    public ReportCalcVal getReportCalcVal(int col, int row) {

        ReportCalcVal calcVal = null;

        // 计算行的入参最大值
        int maxRow = 0;
        if (this.rowTree != null) {
            // The last body row is the offset plus the leaf count minus one: rowOffset 2 with 5
            // row leaves gives maxRow 6.
            maxRow = this.rowOffset + this.rowTree.getLeafList().size() - 1;
        } else {
            if (this.maxDataValRow == 0){
                // Optional.get throws NoSuchElementException on an empty dataValList, so the list
                // must be non-empty before any lookup made without a row or column tree.
                this.maxDataValRow = this.dataValList.stream().max(Comparator.comparingInt(ReportCalcVal::getRow)).get().getRow();
            }
            maxRow = this.maxDataValRow;
        }

        // 计算列的入参最大值
        int maxCol = 0;
        if (this.colTree != null) {
            maxCol = this.colOffset + this.colTree.getLeafList().size() - 1;
        } else {
            if (this.maxDataValCol == 0){
                this.maxDataValCol = this.dataValList.stream().max(Comparator.comparingInt(ReportCalcVal::getCol)).get().getCol();
            }
            maxCol = this.maxDataValCol;
        }

        // 入参位于数据表头的维度值区域，优先从列维度值区域获取
        if (0 <= col && col < this.colOffset && row >= this.rowOffset) {
            calcVal = this.colDimValList.stream()
                    .filter(o -> o.getCol() == col && o.getRow() == row)
                    .findFirst()
                    .orElse(null);
        // 入参位于表头的行维度值区域
        } else if (0 <= row && row < this.rowOffset) {
            calcVal = this.rowDimValList.stream()
                    .filter(o -> o.getCol() == col && o.getRow() == row)
                    .findFirst()
                    .orElse(null);
        // 入参位于正常的正文区域
        } else if (row >= this.rowOffset && row <= maxRow && col >= this.colOffset && col <= maxCol) {
            // Example: rowOffset 2, colOffset 3 and 4 column leaves. Position (col 5, row 4) gives
            // rowIdx 2, colIdx 2 and index 2*4+2=10. An index past the end of the list throws
            // IndexOutOfBoundsException.
            if (this.colTree != null && this.rowTree != null) {
                // 首先判断行列树是否为空，不为空则通过行列计算对应的叶子节点列表下标来直接取报表数据
                int rowIdx = row - this.rowOffset;
                int colIdx = col - this.colOffset;
                int colLen = this.colTree.getLeafList().size();
                calcVal = this.dataValList.get(rowIdx * colLen + colIdx);
            } else {
                // 行列树为空则直接从数据值列表中获取
                calcVal = this.dataValList.stream()
                        .filter(o -> o.getCol() == col && o.getRow() == row)
                        .findFirst()
                        .orElse(null);
            }
        // 入参位于其他区域
        } else {
            // Any position outside the header and body regions is looked up here; null if absent.
            calcVal = this.extValList.stream()
                    .filter(o -> o.getCol() == col && o.getRow() == row)
                    .findFirst()
                    .orElse(null);
        }

        return calcVal;
    }


    /**
     * Builds the row map on first use, or whenever it is empty, and then reuses it. Cells later
     * added to dataValList, or a replaced list, are not seen until the map is reset through
     * setDetailReportCalcValGroupByRow. A row with no cells gives an immutable empty list.
     */
    public List<ReportCalcVal> getReportCalcValByRow(int row){
        if (MapUtils.isEmpty(this.detailReportCalcValGroupByRow)) {
            this.detailReportCalcValGroupByRow = this.dataValList.stream().collect(Collectors.groupingBy(ReportCalcVal::getRow));
        }

        return this.detailReportCalcValGroupByRow.getOrDefault(row, Collections.emptyList());
    }

    /**
     * Same build as getReportCalcValByRow, for callers that read the map directly and need it
     * filled first.
     */
    public void initDetailReportCalcValGroupMap() {
        if (MapUtils.isEmpty(this.detailReportCalcValGroupByRow)) {
            this.detailReportCalcValGroupByRow = this.dataValList.stream().collect(Collectors.groupingBy(ReportCalcVal::getRow));
        }
    }


    public List<ReportCalcVal> getPageDimValList() {
        return pageDimValList;
    }

    public void setPageDimValList(List<ReportCalcVal> pageDimValList) {
        this.pageDimValList = pageDimValList;
    }

    public List<ReportCalcVal> getColDimValList() {
        return colDimValList;
    }

    public void setColDimValList(List<ReportCalcVal> colDimValList) {
        this.colDimValList = colDimValList;
    }

    public List<ReportCalcVal> getRowDimValList() {
        return rowDimValList;
    }

    public void setRowDimValList(List<ReportCalcVal> rowDimValList) {
        this.rowDimValList = rowDimValList;
    }

    public List<ReportCalcVal> getDataValList() {
        return dataValList;
    }

    public void setDataValList(List<ReportCalcVal> dataValList) {
        this.dataValList = dataValList;
    }

    public List<ReportCalcVal> getExtValList() {
        return extValList;
    }

    public void setExtValList(List<ReportCalcVal> extValList) {
        this.extValList = extValList;
    }

    public DimensionIndexTree getIndexTree() {
        return indexTree;
    }

    public void setIndexTree(DimensionIndexTree indexTree) {
        this.indexTree = indexTree;
    }

    public int getColOffset() {
        return colOffset;
    }

    public void setColOffset(int colOffset) {
        this.colOffset = colOffset;
    }

    public int getRowOffset() {
        return rowOffset;
    }

    public void setRowOffset(int rowOffset) {
        this.rowOffset = rowOffset;
    }

    public ReportCalcTree getRowTree() {
        return rowTree;
    }

    public void setRowTree(ReportCalcTree rowTree) {
        this.rowTree = rowTree;
    }

    public ReportCalcTree getColTree() {
        return colTree;
    }

    public void setColTree(ReportCalcTree colTree) {
        this.colTree = colTree;
    }

    /**
     * Null until one of the two methods above builds it or the setter supplies it.
     */
    public Map<Integer, List<ReportCalcVal>> getDetailReportCalcValGroupByRow() {
        return detailReportCalcValGroupByRow;
    }

    public void setDetailReportCalcValGroupByRow(Map<Integer, List<ReportCalcVal>> detailReportCalcValGroupByRow) {
        this.detailReportCalcValGroupByRow = detailReportCalcValGroupByRow;
    }
}
