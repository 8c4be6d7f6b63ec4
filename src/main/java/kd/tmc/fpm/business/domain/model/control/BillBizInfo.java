/*
 * A business bill as plan control sees it: bill id, bill number, entity type and the BizProps
 * values read from the bill. It travels on control parameters and plan execution records, where the
 * repository keeps the props as JSON; toString shows only the id, number and type.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 业务单据信息：单据id、编号、实体类型及取到的业务属性值
 */
public class BillBizInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long billId;
    private String billNo;
    private String entityType;
    private List<BizProps> bizProps = new ArrayList<>(8);

    @Override
    public String toString() {
        return "BillBizInfo{billId=" + billId + ", billNo=" + billNo + ", entityType=" + entityType + "}";
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public List<BizProps> getBizProps() {
        return bizProps;
    }

    public void setBizProps(List<BizProps> bizProps) {
        this.bizProps = bizProps;
    }
}

