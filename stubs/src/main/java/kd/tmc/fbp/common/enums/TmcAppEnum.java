/* Stand-in for the treasury layer's TmcAppEnum: the treasury applications, by app id and app number. */
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {

    FPM("fpm", "fpm");

    private final String id;
    private final String value;

    TmcAppEnum(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
