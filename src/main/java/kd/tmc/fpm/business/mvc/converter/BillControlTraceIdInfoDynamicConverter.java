/*
 * Maps a BillControlTraceIdInfo onto a new fpm_controltraceinfo data object. It copies the
 * business bill id, entity type and control trace id, and stamps a fixed stage status. The info's
 * id serves as both the primary key and the bill number.
 */
package kd.tmc.fpm.business.mvc.converter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.model.control.BillControlTraceIdInfo;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

public class BillControlTraceIdInfoDynamicConverter implements IConverter<DynamicObject, BillControlTraceIdInfo> {


    @Override
    public DynamicObject convert(BillControlTraceIdInfo billControlTraceIdInfo) {
        DynamicObject dynamicObject = getDynamicObject(billControlTraceIdInfo.getId());
        dynamicObject.set("businessbillid", billControlTraceIdInfo.getBusinessBillId());
        dynamicObject.set("entitytype", billControlTraceIdInfo.getEntityType());
        dynamicObject.set("controltraceid", billControlTraceIdInfo.getControlTraceId());
        // The status is always BillStatus.STAGE, whatever state the incoming info is in.
        dynamicObject.set("billstatus", BillStatus.STAGE.getNumber());
        dynamicObject.set("billno", billControlTraceIdInfo.getId());
        return dynamicObject;
    }

    private DynamicObject getDynamicObject(Long id) {
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_controltraceinfo");
        dynamicObject.set("id", id);
        return dynamicObject;
    }
}
