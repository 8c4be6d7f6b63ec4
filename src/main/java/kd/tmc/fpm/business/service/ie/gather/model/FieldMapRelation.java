/*
 * One field mapping of a smart collect scheme: which target field gets its value how (copied from a source field, an expression over source fields, or a fixed value), and the checks on it.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

import kd.tmc.fpm.common.enums.GetValueTypeEnum;

public class FieldMapRelation {

    /**
     * Only used as the display name in the required-field error; when empty, targetFieldTag is
     * shown instead.
     */
    private String targetFieldName;

    /**
     * Property set on the target bill; also the key in the computed target values and, for unique
     * mappings, a field queried from existing targets.
     */
    private String targetFieldTag;

    /**
     * Source attribute read for the FIELD type; collectQueryAttr adds it to the query only when
     * the type is explicitly FIELD, while FpmCollectTransfer also reads it when the type is null.
     */
    private String sourceFieldTag;

    private GetValueTypeEnum getValueType;

    private String getValExpressDesc;

    /**
     * For EXPRESSION this is the formula evaluated per row; for FIXED_VALUE the string itself is
     * the value, used as is.
     */
    private String getValExpress;

    private boolean coreProp;

    /**
     * Among targets already collected from the same source bill, one is reused only if every
     * mapping with this flag has an equal value.
     */
    private boolean judgeUniqe;

    /**
     * An empty value fails the whole row, naming this field in the message.
     */
    private boolean mustInput;

    /**
     * Strings longer than 255 chars are cut to 255 before the required check runs.
     */
    private boolean overLenIntercept;

    public String getTargetFieldName() {
        return targetFieldName;
    }

    public void setTargetFieldName(String targetFieldName) {
        this.targetFieldName = targetFieldName;
    }

    public String getTargetFieldTag() {
        return targetFieldTag;
    }

    public void setTargetFieldTag(String targetFieldTag) {
        this.targetFieldTag = targetFieldTag;
    }

    public String getSourceFieldTag() {
        return sourceFieldTag;
    }

    public void setSourceFieldTag(String sourceFieldTag) {
        this.sourceFieldTag = sourceFieldTag;
    }

    public GetValueTypeEnum getGetValueType() {
        return getValueType;
    }

    public void setGetValueType(GetValueTypeEnum getValueType) {
        this.getValueType = getValueType;
    }

    public String getGetValExpressDesc() {
        return getValExpressDesc;
    }

    public void setGetValExpressDesc(String getValExpressDesc) {
        this.getValExpressDesc = getValExpressDesc;
    }

    public String getGetValExpress() {
        return getValExpress;
    }

    public void setGetValExpress(String getValExpress) {
        this.getValExpress = getValExpress;
    }

    public boolean isCoreProp() {
        return coreProp;
    }

    public void setCoreProp(boolean coreProp) {
        this.coreProp = coreProp;
    }

    public boolean isJudgeUniqe() {
        return judgeUniqe;
    }

    public void setJudgeUniqe(boolean judgeUniqe) {
        this.judgeUniqe = judgeUniqe;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isOverLenIntercept() {
        return overLenIntercept;
    }

    public void setOverLenIntercept(boolean overLenIntercept) {
        this.overLenIntercept = overLenIntercept;
    }
}
