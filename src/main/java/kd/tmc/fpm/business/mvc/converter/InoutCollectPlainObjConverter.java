/*
 * Rebuilds an InoutCollect model from a list of flat row objects that share one bill. Each row
 * carries the bill's head fields plus one entry's fields under the entryentity prefix.
 * populateHead reads the head from the first row only, and populateEntry walks every row to build
 * the plan report relations. Reference fields are read through their id path, such as applyorg.id,
 * and enum fields are looked up from their stored number through ITypeEnum.getByNumber.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ApplyStatus;
import kd.tmc.fpm.business.domain.enums.ApprovalStatus;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.BusinessType;
import kd.tmc.fpm.business.domain.enums.DataSourceType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InoutDirectionType;
import kd.tmc.fpm.business.domain.enums.OpUserType;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;

public class InoutCollectPlainObjConverter {
    /**
     * The list must hold at least one row, because get(0) on an empty list throws
     * IndexOutOfBoundsException. Rows after the first contribute only their entry fields.
     */
    public static InoutCollect convert(List<DynamicObject> dynamicObject) {
        InoutCollect inoutCollect = new InoutCollect();
        populateHead(dynamicObject.get(0), inoutCollect);
        populateEntry(inoutCollect, dynamicObject);
        return inoutCollect;
    }

    private static void populateEntry(InoutCollect inoutCollect, List<DynamicObject> dynamicObject) {
        // The row count is only an upper bound on the number of relations, because rows without a
        // plan report are skipped.
        List<InoutCollect.InoutReportRelation> relationList = new ArrayList<>(dynamicObject.size());
        for (DynamicObject entry : dynamicObject) {
            String batchNo = entry.getString(String.join(".", "entryentity", "entry_batchno"));
            long reportId = entry.getLong(String.join(".", "entryentity", "entry_relateplanreportid"));
            // Rows whose related plan report id counts as empty under EmptyUtil are left out. For
            // example, three rows of which one lacks a report give two relations.
            if (EmptyUtil.isEmpty(reportId)) {
                continue;
            }
            InoutCollect.InoutReportRelation inoutReportRelation = new InoutCollect.InoutReportRelation();
            // The id comes from entryentity.id, so each relation keeps the key of its own entry
            // row rather than the bill's id.
            inoutReportRelation.setId(entry.getLong("entryentity.id"));
            inoutReportRelation.setBatchNo(batchNo);
            inoutReportRelation.setPlanReport(entry.getString(String.join(".", "entryentity",  "entry_relateplanreport")));
            inoutReportRelation.setPlanReportId(reportId);
            inoutReportRelation.setBodySysId(entry.getLong(String.join(".", "entryentity",  "entry_bodysys")));
            inoutReportRelation.setReportTypeId(entry.getLong(String.join(".", "entryentity",  "entry_reporttype")));
            inoutReportRelation.setReportOrgId(entry.getLong(String.join(".", "entryentity",  "entry_reportorg")));
            inoutReportRelation.setReportPeriodId(entry.getLong(String.join(".", "entryentity", "entry_reportperiod")));
            inoutReportRelation.setReferPlanDate(entry.getDate(String.join(".", "entryentity", "entry_referplandate")));
            inoutReportRelation.setReferPlanAmount(entry.getBigDecimal(String.join(".", "entryentity", "entry_referplanamount")));
            relationList.add(inoutReportRelation);
        }
        // The list is set on every call, so the model always gets a list, which is empty if every
        // row was skipped.
        inoutCollect.setInoutReportRelationList(relationList);
    }

    /**
     * Status, approval, apply, data source, direction and operator-type fields are stored as
     * number strings and turned into their enum types here. What an unknown number maps to is
     * decided by ITypeEnum.getByNumber.
     */
    private static void populateHead(DynamicObject dynamicObject, InoutCollect inoutCollect) {
        inoutCollect.setId(dynamicObject.getLong("id"));
        inoutCollect.setNumber(dynamicObject.getString("billno"));
        inoutCollect.setBusinessType(ITypeEnum.getByNumber(dynamicObject.getString("businesstype"), BusinessType.class));
        inoutCollect.setApplyOrgId(dynamicObject.getLong(String.join(".", "applyorg", "id")));
        inoutCollect.setApplyUserId(dynamicObject.getLong(String.join(".", "applyuser", "id")));
        inoutCollect.setCreateDate(dynamicObject.getDate("createdate"));
        inoutCollect.setBillStatus(ITypeEnum.getByNumber(dynamicObject.getString("billstatus"), BillStatus.class));
        inoutCollect.setApprovalStatus(ITypeEnum.getByNumber(dynamicObject.getString("approvalstatus"), ApprovalStatus.class));
        inoutCollect.setApplyStatus(ITypeEnum.getByNumber(dynamicObject.getString("applystatus"), ApplyStatus.class));
        inoutCollect.setRemark(dynamicObject.getString("remark"));
        inoutCollect.setDataSourceType(ITypeEnum.getByNumber(dynamicObject.getString("datasource"), DataSourceType.class));
        // The source bill is read as a string from its id path, while sourcebillid below is read
        // separately as a long.
        inoutCollect.setSourceBill(dynamicObject.getString(String.join(".", "sourcebill", "id")));
        inoutCollect.setSourceBillNumber(dynamicObject.getString("sourcebillnumber"));
        inoutCollect.setSourceBillId(dynamicObject.getLong("sourcebillid"));
        inoutCollect.setSourceBillEntryId(dynamicObject.getLong("sourcebillentryid"));
        inoutCollect.setAbandonStatus(dynamicObject.getBoolean("abandonstatus"));
        inoutCollect.setAbandonReason(dynamicObject.getString("abandonreason"));
        inoutCollect.setBatchNo(dynamicObject.getString("batchno"));
        inoutCollect.setFundOrgId(dynamicObject.getLong(String.join(".",  "fundorg", "id")));
        inoutCollect.setInoutDirectionType(ITypeEnum.getByNumber(dynamicObject.getString("inoutdirection"), InoutDirectionType.class));
        inoutCollect.setFundPurposeId(dynamicObject.getLong(String.join(".", "fundpurpose", "id")));
        inoutCollect.setFeeProjectId(dynamicObject.getLong(String.join(".", "feeproject", "id")));
        inoutCollect.setSettleTypeId(dynamicObject.getLong(String.join(".", "settletype", "id")));
        inoutCollect.setOpUserType(ITypeEnum.getByNumber(dynamicObject.getString("opusertype"), OpUserType.class));
        // setOpUserName receives the operator's id, read as a long, rather than a name string.
        inoutCollect.setOpUserName(dynamicObject.getLong(String.join(".", "opusername", "id")));
        inoutCollect.setCurrencyId(dynamicObject.getLong(String.join(".","currency", "id")));
        inoutCollect.setExpectDate(dynamicObject.getDate("expectdate"));
        inoutCollect.setCurrentPlanDate(dynamicObject.getDate("currentplandate"));
        // The four amounts are copied as BigDecimal values without change; no rounding or currency
        // conversion happens here.
        inoutCollect.setExpectCashAmount(dynamicObject.getBigDecimal("expectcashamount"));
        inoutCollect.setCurrentPlanAmount(dynamicObject.getBigDecimal("currentplanamount"));
        inoutCollect.setCoreBillSumAmount(dynamicObject.getBigDecimal("corebillsumamount"));
        inoutCollect.setCoreBillRemainCashAmt(dynamicObject.getBigDecimal("corebillremaincashamt"));
        inoutCollect.setContractNo(dynamicObject.getString("contractno"));
        inoutCollect.setContractName(dynamicObject.getString("contractname"));
        inoutCollect.setProjectId(dynamicObject.getLong(String.join(".", "project", "id")));
        // Creator and create time come from the first row, like every other head field.
        inoutCollect.setCreateId(dynamicObject.getLong(String.join(".", "creator", "id")));
        inoutCollect.setCreateTime(dynamicObject.getDate("createtime"));
    }

}
