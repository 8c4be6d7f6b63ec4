/*
 * Field names of the in/out collect bill (fpm_inoutcollect) that the repository reads.
 */
package kd.tmc.fpm.common.property;

public class InOutPlanCollectProp {

    /** Head fields and the fields of each entry row that relates the bill to a plan report. */
    public static final String SELECT_FIELDS = String.join(",",
            "id", "billno", "businesstype", "applyorg.id", "applyuser.id", "createdate", "billstatus",
            "approvalstatus", "applystatus", "remark", "datasource", "sourcebill.id", "sourcebillnumber",
            "sourcebillid", "sourcebillentryid", "abandonstatus", "abandonreason", "batchno", "fundorg.id",
            "inoutdirection", "fundpurpose.id", "feeproject.id", "settletype.id", "opusertype", "opusername.id",
            "currency.id", "expectdate", "currentplandate", "expectcashamount", "currentplanamount",
            "corebillsumamount", "corebillremaincashamt", "contractno", "contractname", "project.id",
            "creator.id", "createtime",
            "entryentity.id", "entryentity.entry_batchno", "entryentity.entry_relateplanreportid",
            "entryentity.entry_relateplanreport", "entryentity.entry_bodysys", "entryentity.entry_reporttype",
            "entryentity.entry_reportorg", "entryentity.entry_reportperiod", "entryentity.entry_referplandate",
            "entryentity.entry_referplanamount");

    private InOutPlanCollectProp() {
    }
}
