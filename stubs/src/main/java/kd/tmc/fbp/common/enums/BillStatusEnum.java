/* Stand-in for the treasury layer's BillStatusEnum: the billstatus codes of a bill (saved A, submitted B, audited C). */
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {

    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
