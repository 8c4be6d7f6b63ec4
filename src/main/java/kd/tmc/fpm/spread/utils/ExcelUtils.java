/*
 * Converts between 0-based (column, row) positions of the report sheet and spreadsheet cell
 * references such as "A1" used in cell formulas.
 */
package kd.tmc.fpm.spread.utils;

import org.apache.poi.ss.util.CellReference;

public class ExcelUtils {

    private ExcelUtils() {
    }

    /** (0, 0) is "A1", (27, 4) is "AB5". */
    public static String xy2Pos(int col, int row) {
        return new CellReference(row, col).formatAsString();
    }

    /** The 0-based column of a reference: "AB5" gives 27. */
    public static int pos2X(String pos) {
        return new CellReference(pos.trim()).getCol();
    }

    /** The 0-based row of a reference: "AB5" gives 4. */
    public static int pos2Y(String pos) {
        return new CellReference(pos.trim()).getRow();
    }
}
