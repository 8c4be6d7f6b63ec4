/*
 * A domain enum whose constants are stored under a number (a code string). getByNumber turns a
 * stored number back into the constant of the given enum.
 */
package kd.tmc.fpm.business.domain.enums;

public interface ITypeEnum {

    String getNumber();

    /**
     * Matches the number exactly; a null or unknown number gives null.
     */
    static <T extends Enum<T> & ITypeEnum> T getByNumber(String number, Class<T> clazz) {
        if (number == null || clazz == null) {
            return null;
        }
        for (T type : clazz.getEnumConstants()) {
            if (number.equals(type.getNumber())) {
                return type;
            }
        }
        return null;
    }
}
