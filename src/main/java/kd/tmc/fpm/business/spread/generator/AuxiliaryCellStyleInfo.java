/*
 * Auxiliary info that decides a sheet cell's style: area, cell type, display type, summary, lock
 * and indent level. It gives a style mark made of these, so cells with the same info share a
 * style, and generates the style (colours, alignment, bold, indent).
 */
package kd.tmc.fpm.business.spread.generator;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.spread.generator.report.cell.ICellDisplayTypeStyleDeal;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * 决定单元格样式的辅助信息：区域、单元类别、展示类型、汇总、锁定与缩进层级。
 * 相同辅助信息的单元格样式相同，样式标记即由这些信息组成
 */
public class AuxiliaryCellStyleInfo implements Serializable, ICellDisplayTypeStyleDeal {

    /**
     * Fixed background colours for header, summary and locked cells.
     */
    private static final String HEAD_BACK_COLOR = "#F2F2F2";
    private static final String SUMMARY_BACK_COLOR = "#FFF6E5";
    private static final String LOCK_BACK_COLOR = "#F8F8F8";

    private CellDimTypeEnum cellDimType;
    private ReportCellType cellType;
    private DisplayTypeEnum displayType;
    private boolean summary;
    private boolean totalSummary;
    private boolean lock;
    private int level;

    /**
     * Joins every field that generateStyle reads, so cells with equal info get equal marks and can
     * share one style. The summary part is T for a total summary, S for any other summary and N
     * otherwise; totalSummary only counts when summary is set. For example, an unlocked,
     * non-summary TEXT row header at level 2 with no display type gives ROWDIMS_TEXT_null_N_E_2.
     */
    public String toCellStyleMark() {
        return String.join("_", String.valueOf(cellDimType), String.valueOf(cellType), String.valueOf(displayType),
                summary ? (totalSummary ? "T" : "S") : "N", lock ? "L" : "E", String.valueOf(level));
    }

    /**
     * Builds the style in layers on one object: base font and vertical centring first, then the
     * area background, then horizontal alignment and indent. The display-type hook runs last, so
     * it acts on everything set before it.
     */
    public CellStyleInfo generateStyle() {
        CellStyleInfo style = new CellStyleInfo();
        style.setFontSize(12);
        style.setVAlign("center");
        // Column, row and page dimension areas are headers. Any other area, including a null one,
        // is treated as data.
        boolean head = cellDimType == CellDimTypeEnum.COLDIMS || cellDimType == CellDimTypeEnum.ROWDIMS || cellDimType == CellDimTypeEnum.PAGEDIMS;
        if (head) {
            style.setBackColor(HEAD_BACK_COLOR);
            style.setBold(true);
            // Column headers are centred; row and page headers align left.
            style.setHAlign(cellDimType == CellDimTypeEnum.COLDIMS ? "center" : "left");
            style.setWordWrap(true);
        } else if (summary) {
            style.setBackColor(SUMMARY_BACK_COLOR);
            style.setBold(totalSummary);
        } else if (lock) {
            style.setBackColor(LOCK_BACK_COLOR);
        }
        if (!head) {
            // Amount and percent cells align right. Every other type, including a null type,
            // aligns left.
            boolean number = cellType == ReportCellType.AMOUNT || cellType == ReportCellType.PERCENT;
            style.setHAlign(number ? "right" : "left");
        }
        // Indent applies only to row headers with a positive level, so the tree level shows as
        // text indent.
        if (cellDimType == CellDimTypeEnum.ROWDIMS && level > 0) {
            style.setTextIndent(level);
        }
        // Exactly one hook from ICellDisplayTypeStyleDeal runs. A null display type, or any type
        // other than the three checked here, goes to normal.
        if (displayType == DisplayTypeEnum.WARNING) {
            warning(style);
        } else if (displayType == DisplayTypeEnum.ERROR) {
            error(style);
        } else if (displayType == DisplayTypeEnum.MUSTRECORD) {
            mustRecord(style);
        } else {
            normal(style);
        }
        return style;
    }

    public CellDimTypeEnum getCellDimType() {
        return cellDimType;
    }

    public void setCellDimType(CellDimTypeEnum cellDimType) {
        this.cellDimType = cellDimType;
    }

    public ReportCellType getCellType() {
        return cellType;
    }

    public void setCellType(ReportCellType cellType) {
        this.cellType = cellType;
    }

    public DisplayTypeEnum getDisplayType() {
        return displayType;
    }

    public void setDisplayType(DisplayTypeEnum displayType) {
        this.displayType = displayType;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public boolean isTotalSummary() {
        return totalSummary;
    }

    public void setTotalSummary(boolean totalSummary) {
        this.totalSummary = totalSummary;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
