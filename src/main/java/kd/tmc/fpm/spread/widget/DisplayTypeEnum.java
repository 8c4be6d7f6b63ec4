/*
 * How a sheet cell is shown: normally, as a warning, as an error, as a required entry (marked with
 * an asterisk) or as a plain number.
 */
package kd.tmc.fpm.spread.widget;

public enum DisplayTypeEnum {

    NORMAR,
    WARNING,
    ERROR,
    MUSTRECORD,
    NUMBER
}
