/*
 * Area of the report sheet a cell belongs to: page, column header, row header, extension
 * (detail) columns or the data body.
 */
package kd.tmc.fpm.common.enums;

public enum CellDimTypeEnum {

    PAGEDIMS,
    COLDIMS,
    ROWDIMS,
    EXTDIMS,
    DATA
}
