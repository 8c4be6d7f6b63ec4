/*
 * How an accurate match scheme compares a field of the two sides: equal values, or one value
 * containing the other.
 */
package kd.tmc.fpm.common.enums;

public enum MatchRelationEnum {

    EQUAL,
    LIKE
}
