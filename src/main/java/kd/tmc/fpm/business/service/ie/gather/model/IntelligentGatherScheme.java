/*
 * A smart collect (intelligent gather) scheme (fpm_smartcollect): which source bills, under which apply condition and for which orgs, are turned into which target bills, with the field mappings.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

import java.util.List;

/**
 * Read by the collect code shown; every field may be null or zero until set.
 */
public class IntelligentGatherScheme {

    /**
     * Copied to the log as its scheme.
     */
    private Long id;

    private String name;

    private String number;

    /**
     * Entity name of the source bill: used to look up its metadata, to name the plain row type,
     * stored on new targets as sourcebill and used as the filter when finding existing targets.
     */
    private String sourceBill;

    /**
     * Entity that is queried for existing targets, loaded or created, and saved through its save
     * operation.
     */
    private String targetBill;

    private String linkEntity;

    private String applyCondiDesc;

    private String applyCondi;

    private String remark;

    private int batchSize;

    /**
     * May be null; collectQueryAttr and FpmCollectTransfer then act as if there were no mappings.
     * Mappings run in list order, so the first empty required one stops a row, and a later mapping
     * with the same target tag overwrites an earlier one.
     */
    private List<FieldMapRelation> fieldMapRelats;

    private List<ApplyOrg> applyOrgs;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getTargetBill() {
        return targetBill;
    }

    public void setTargetBill(String targetBill) {
        this.targetBill = targetBill;
    }

    public String getLinkEntity() {
        return linkEntity;
    }

    public void setLinkEntity(String linkEntity) {
        this.linkEntity = linkEntity;
    }

    public String getApplyCondiDesc() {
        return applyCondiDesc;
    }

    public void setApplyCondiDesc(String applyCondiDesc) {
        this.applyCondiDesc = applyCondiDesc;
    }

    public String getApplyCondi() {
        return applyCondi;
    }

    public void setApplyCondi(String applyCondi) {
        this.applyCondi = applyCondi;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public List<FieldMapRelation> getFieldMapRelats() {
        return fieldMapRelats;
    }

    public void setFieldMapRelats(List<FieldMapRelation> fieldMapRelats) {
        this.fieldMapRelats = fieldMapRelats;
    }

    public List<ApplyOrg> getApplyOrgs() {
        return applyOrgs;
    }

    public void setApplyOrgs(List<ApplyOrg> applyOrgs) {
        this.applyOrgs = applyOrgs;
    }
}
