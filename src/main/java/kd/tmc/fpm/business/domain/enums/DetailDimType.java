/*
 * Lists the detail dimensions a plan line can carry, each keyed by a lowercase number. Some
 * constants also carry an extra value, such as a base-data entity name or a JSON option template.
 * Lookup by number ignores case. The extra-field helpers decide whether a dimension is one of the
 * generic EXTRA_n slots.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Arrays;

import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum DetailDimType {

    /**
     * The extra value is a JSON option template whose four value slots are filled with localized
     * labels by getExtVal.
     */
    CONNTERPARTY_TYPE("connterparty_type", "[{\"key\":\"bd_customer\",\"value\":\"%1$s\"},{\"key\":\"bd_supplier\",\"value\":\"%2$s\"},{\"key\":\"bos_user\",\"value\":\"%3$s\"},{\"key\":\"bos_org\",\"value\":\"%4$s\"}]"),     //对手方类型
    COUNTERPARTY_NAME("counterparty_name"),     //对手方名称
    INVEST_FIN_CATE("invest_fin_cate"),          //投融资分类
    BANK_CATE("bank_cate", "bd_bankcgsetting"),                    //银行业务
    CONTRACT_NO("contract_no"),                  //合同编号
    CONTRACT_NAME("contract_name"),
    PLAN_DATE("plan_date"),

    PLAN_AMOUNT("plan_amount"),
    BANK_ACCOUNT("bank_account", "bd_accountbanks"),

    BUSINESS_PARTNER("business_partner", "bd_bizpartner"),

    EXTRA_1("extra_1"),
    EXTRA_2("extra_2"),
    EXTRA_3("extra_3"),
    EXTRA_4("extra_4"),
    EXTRA_5("extra_5"),
    EXTRA_6("extra_6"),
    EXTRA_7("extra_7"),
    EXTRA_8("extra_8"),
    EXTRA_9("extra_9"),
    EXTRA_10("extra_10"),
    EXTRA_11("extra_11"),
    EXTRA_12("extra_12"),
    EXTRA_13("extra_13"),
    EXTRA_14("extra_14"),
    EXTRA_15("extra_15"),
    EXTRA_16("extra_16"),
    EXTRA_17("extra_17"),
    EXTRA_18("extra_18"),
    EXTRA_19("extra_19"),
    EXTRA_20("extra_20"),
    EXTRA_21("extra_21"),
    EXTRA_22("extra_22"),

    REMARK("remark");

    private String number;

    /**
     * Holds either an entity name or a format template; it stays null for constants built with the
     * one-argument constructor.
     */
    private Object extVal;

    private DetailDimType(String number) {
        this.number = number;
    }

    private DetailDimType(String number, Object extVal) {
        this.number = number;
        this.extVal = extVal;
    }

    public String getNumber() {
        return this.number;
    }

    /**
     * Only CONNTERPARTY_TYPE is formatted. Its %1$s to %4$s slots receive the localized labels for
     * customer, supplier, staff and company, so the result is rebuilt on every call. Every other
     * constant returns the stored value, which may be null.
     */
    public Object getExtVal() {
        if (this == CONNTERPARTY_TYPE) {
            String json = String.valueOf(extVal);
            return String.format(json,
                    new MultiLangEnumBridge("客户", "DetailDimType_1", "tmc-fpm-business").loadKDString(),
                    new MultiLangEnumBridge("供应商", "DetailDimType_2", "tmc-fpm-business").loadKDString(),
                    new MultiLangEnumBridge("职员", "DetailDimType_3", "tmc-fpm-business").loadKDString(),
                    new MultiLangEnumBridge("公司", "DetailDimType_4", "tmc-fpm-business").loadKDString());
        }
        return this.extVal;
    }

    @SdkDeprecated
    public static DetailDimType getDimsionByNumber(String number) {
        if (number == null) {
            return null;
        }
        DetailDimType[] types = values();
        int length = types.length;

        for(int i = 0; i < length; ++i) {
            DetailDimType mt = types[i];
            if (number.equalsIgnoreCase(mt.getNumber())) {
                return mt;
            }
        }

        return null;
    }

    public static boolean isExtraField(DetailDimType detailDimType){
       // Builds a new list on each call that holds every slot from EXTRA_1 to EXTRA_22; a null
       // argument simply gives false.
       return Arrays.asList(new DetailDimType[]{EXTRA_9, EXTRA_10,EXTRA_11,
                EXTRA_12, EXTRA_13, EXTRA_14, EXTRA_15, EXTRA_16, EXTRA_17, EXTRA_18,
                EXTRA_19,EXTRA_20,EXTRA_1, EXTRA_2, EXTRA_3, EXTRA_4, EXTRA_5,
                EXTRA_6, EXTRA_7, EXTRA_8, EXTRA_21, EXTRA_22}).contains(detailDimType);
    }

    public static boolean isExtraCode(String key) {
        // An unknown or null key resolves to null, which isExtraField reports as false rather than
        // throwing.
        return DetailDimType.isExtraField(DetailDimType.getDimsionByNumber(key));
    }

    public boolean isExtraField(){
        return DetailDimType.isExtraField(this);
    }
}
