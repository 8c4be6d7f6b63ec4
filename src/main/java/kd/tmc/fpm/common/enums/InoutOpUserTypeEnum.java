/*
 * Kind of counterparty of an in/out collect bill (the opusertype field). The code is the entity
 * number of the counterparty, so it also names where the counterparty is loaded from.
 */
package kd.tmc.fpm.common.enums;

public enum InoutOpUserTypeEnum {

    BD_CUSTOMER("bd_customer"),
    BD_SUPPLIER("bd_supplier"),
    BOS_USER("bos_user"),
    BOS_ORG("bos_org");

    private final String code;

    InoutOpUserTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
