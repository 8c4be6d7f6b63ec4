/*
 * Maps an InoutCollect onto an fpm_inoutcollect data object for saving: the stored object when the
 * collect already exists, else a new one with the collect's id. Head fields and the report relation
 * entry use the field names that InoutCollectPlainObjConverter reads.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * Builds the fpm_inoutcollect data object to be saved for an InoutCollect. It loads the stored
 * object when the id is set and found, otherwise it starts a new one. It then writes every head
 * field and rebuilds the report relation entry from the collect's relation list. Enum-valued
 * fields are stored as their number through number(), so a null enum becomes a null field.
 */
public class InoutCollectDynamicConverter implements IConverter<DynamicObject, InoutCollect> {

    private static final String ENTITY = "fpm_inoutcollect";

    @Override
    public DynamicObject convert(InoutCollect collect) {
        DynamicObject dy;
        // The id has to be non-null and non-zero before storage is asked. An id of 0 is treated as
        // unsaved, so a collect with id 0 gets a new object with no id set.
        if (collect.getId() != null && collect.getId() != 0L && QueryServiceHelper.exists(ENTITY, collect.getId())) {
            dy = TmcDataServiceHelper.loadSingle(collect.getId(), ENTITY);
        } else {
            dy = TmcDataServiceHelper.newDynamicObject(ENTITY);
            // An id that is set but not found in storage is still put on the new object, so the
            // saved row carries the caller's id.
            if (collect.getId() != null && collect.getId() != 0L) {
                dy.set("id", collect.getId());
            }
        }
        // Head fields are written without null checks, so on a loaded object a null getter value
        // overwrites the stored value with null.
        dy.set("billno", collect.getNumber());
        dy.set("businesstype", number(collect.getBusinessType()));
        dy.set("applyorg", collect.getApplyOrgId());
        dy.set("applyuser", collect.getApplyUserId());
        dy.set("createdate", collect.getCreateDate());
        dy.set("billstatus", number(collect.getBillStatus()));
        dy.set("approvalstatus", number(collect.getApprovalStatus()));
        dy.set("applystatus", number(collect.getApplyStatus()));
        dy.set("remark", collect.getRemark());
        dy.set("datasource", number(collect.getDataSourceType()));
        dy.set("sourcebill", collect.getSourceBill());
        dy.set("sourcebillnumber", collect.getSourceBillNumber());
        dy.set("sourcebillid", collect.getSourceBillId());
        dy.set("sourcebillentryid", collect.getSourceBillEntryId());
        dy.set("abandonstatus", collect.isAbandonStatus());
        dy.set("abandonreason", collect.getAbandonReason());
        dy.set("batchno", collect.getBatchNo());
        dy.set("fundorg", collect.getFundOrgId());
        dy.set("inoutdirection", number(collect.getInoutDirectionType()));
        dy.set("fundpurpose", collect.getFundPurposeId());
        dy.set("feeproject", collect.getFeeProjectId());
        dy.set("settletype", collect.getSettleTypeId());
        dy.set("opusertype", number(collect.getOpUserType()));
        dy.set("opusername", collect.getOpUserName());
        dy.set("currency", collect.getCurrencyId());
        dy.set("expectdate", collect.getExpectDate());
        dy.set("currentplandate", collect.getCurrentPlanDate());
        dy.set("expectcashamount", collect.getExpectCashAmount());
        dy.set("currentplanamount", collect.getCurrentPlanAmount());
        dy.set("corebillsumamount", collect.getCoreBillSumAmount());
        dy.set("corebillremaincashamt", collect.getCoreBillRemainCashAmt());
        dy.set("contractno", collect.getContractNo());
        dy.set("contractname", collect.getContractName());
        dy.set("project", collect.getProjectId());
        dy.set("creator", collect.getCreateId());
        dy.set("createtime", collect.getCreateTime());
        // The entry is cleared before it is refilled, so its rows end up matching the relation
        // list one for one. A null list leaves the entry empty, even on a loaded object that had
        // rows.
        DynamicObjectCollection entries = dy.getDynamicObjectCollection("entryentity");
        entries.clear();
        if (collect.getInoutReportRelationList() != null) {
            for (InoutCollect.InoutReportRelation relation : collect.getInoutReportRelationList()) {
                DynamicObject row = entries.addNew();
                // A relation with a null or 0 id gets no id on its row, so the row stays a new
                // row.
                if (relation.getId() != null && relation.getId() != 0L) {
                    row.set("id", relation.getId());
                }
                row.set("entry_batchno", relation.getBatchNo());
                row.set("entry_relateplanreport", relation.getPlanReport());
                row.set("entry_relateplanreportid", relation.getPlanReportId());
                row.set("entry_bodysys", relation.getBodySysId());
                row.set("entry_reporttype", relation.getReportTypeId());
                row.set("entry_reportorg", relation.getReportOrgId());
                row.set("entry_reportperiod", relation.getReportPeriodId());
                row.set("entry_referplandate", relation.getReferPlanDate());
                row.set("entry_referplanamount", relation.getReferPlanAmount());
            }
        }
        return dy;
    }

    /**
     * Null-safe enum number: null gives null, any other value gives its getNumber().
     */
    private static String number(ITypeEnum type) {
        return Objects.isNull(type) ? null : type.getNumber();
    }
}
