/*
 * A report type a template is used for, with what the template shows beside it: the report type
 * it takes reference amounts from, the reference metrics, the auxiliary fields, and whether a
 * rolling report also holds the detail periods of every rolled period.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;

public class TemplateReportType implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long reportTypeId;

    private Long referenceReportTypeId;

    private List<Long> referencePosIds;

    private List<MetricMember> referencePosList = new ArrayList<>(4);

    private List<AuxiliaryField> auxiliaryFieldList = new ArrayList<>(4);

    private boolean rollContainsDetail;

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Long getReferenceReportTypeId() {
        return referenceReportTypeId;
    }

    public void setReferenceReportTypeId(Long referenceReportTypeId) {
        this.referenceReportTypeId = referenceReportTypeId;
    }

    /**
     * The stored reference metric ids, or else the ids of the reference metric members.
     */
    public List<Long> getReferencePosIds() {
        if (referencePosIds != null) {
            return referencePosIds;
        }
        return referencePosList.stream().map(DimMember::getId).collect(Collectors.toList());
    }

    public void setReferencePosIds(List<Long> referencePosIds) {
        this.referencePosIds = referencePosIds;
    }

    public List<MetricMember> getReferencePosList() {
        return referencePosList;
    }

    public void setReferencePosList(List<MetricMember> referencePosList) {
        this.referencePosList = referencePosList == null ? new ArrayList<>(4) : referencePosList;
    }

    public List<AuxiliaryField> getAuxiliaryFieldList() {
        return auxiliaryFieldList;
    }

    public void setAuxiliaryFieldList(List<AuxiliaryField> auxiliaryFieldList) {
        this.auxiliaryFieldList = auxiliaryFieldList == null ? new ArrayList<>(4) : auxiliaryFieldList;
    }

    public boolean isRollContainsDetail() {
        return rollContainsDetail;
    }

    public void setRollContainsDetail(boolean rollContainsDetail) {
        this.rollContainsDetail = rollContainsDetail;
    }
}
