/*
 * A workbook of report sheets; a report is laid out on its first sheet.
 */
package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Book implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Sheet> sheetList = new ArrayList<>(1);

    public Book() {
    }

    public Book(Sheet sheet) {
        sheetList.add(sheet);
    }

    /** The first sheet, created empty when the book has none. */
    public Sheet getSheet() {
        if (sheetList.isEmpty()) {
            sheetList.add(new Sheet());
        }
        return sheetList.get(0);
    }

    public List<Sheet> getSheetList() {
        return sheetList;
    }
}
