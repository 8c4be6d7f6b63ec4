/*
 * What to fetch from the business bills of a match rule: the bill entity, the rule's base
 * condition, the value lists each business field must take (and how the field is matched), the
 * dimension member mappings and assist fields of fields, and the extra fields to read.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;

public class MatchRuleBizBillQParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Empty makes queryBillBizInfoS return an empty list before any metadata lookup or query.
     */
    private String entityType;
    /**
     * JSON of a CRCondition; empty, or a condition without a filter part, adds no filter.
     */
    private String baseCondition;
    /**
     * Each key is both filtered and read back. A null list only requires the field to be filled,
     * an empty list makes the whole query return nothing, and exactly two dates [d1, d2] mean d1
     * <= field <= d2.
     */
    private Map<String, List<Object>> bizPropNameAndVal = new HashMap<>(16);
    /**
     * NUMBER filters on field.number and NAME on field.name, anything else on the field itself;
     * when reading back, ID gives the id, NUMBER the number, and anything else, absent included,
     * the name.
     */
    private Map<String, MatchPropType> bizPropAndPropType = new HashMap<>(16);
    /**
     * A field listed here is filtered by the mapping's main ids, and its list in bizPropNameAndVal
     * is not used.
     */
    private Map<String, DimMemberMapping> bizPropAndDimMemberMapping = new HashMap<>(8);
    /**
     * Each assist field is OR-matched against the same main ids as its field and is read back as
     * well.
     */
    private Map<String, String> bizPropAndAssistBizProp = new HashMap<>(8);
    /**
     * Keeps only mapping infos whose member id is in the list; a field with no entry keeps every
     * mapping info.
     */
    private Map<String, List<Long>> bizPropDimMemberMappingOptionalValMap = new HashMap<>(8);
    /**
     * Read back only, never filtered; empty names are skipped.
     */
    private List<String> otherQueryPropS = new ArrayList<>(4);

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getBaseCondition() {
        return baseCondition;
    }

    public void setBaseCondition(String baseCondition) {
        this.baseCondition = baseCondition;
    }

    public Map<String, List<Object>> getBizPropNameAndVal() {
        return bizPropNameAndVal;
    }

    public void setBizPropNameAndVal(Map<String, List<Object>> bizPropNameAndVal) {
        this.bizPropNameAndVal = bizPropNameAndVal;
    }

    public Map<String, MatchPropType> getBizPropAndPropType() {
        return bizPropAndPropType;
    }

    public void setBizPropAndPropType(Map<String, MatchPropType> bizPropAndPropType) {
        this.bizPropAndPropType = bizPropAndPropType;
    }

    public Map<String, DimMemberMapping> getBizPropAndDimMemberMapping() {
        return bizPropAndDimMemberMapping;
    }

    public void setBizPropAndDimMemberMapping(Map<String, DimMemberMapping> bizPropAndDimMemberMapping) {
        this.bizPropAndDimMemberMapping = bizPropAndDimMemberMapping;
    }

    public Map<String, String> getBizPropAndAssistBizProp() {
        return bizPropAndAssistBizProp;
    }

    public void setBizPropAndAssistBizProp(Map<String, String> bizPropAndAssistBizProp) {
        this.bizPropAndAssistBizProp = bizPropAndAssistBizProp;
    }

    public Map<String, List<Long>> getBizPropDimMemberMappingOptionalValMap() {
        return bizPropDimMemberMappingOptionalValMap;
    }

    public void setBizPropDimMemberMappingOptionalValMap(Map<String, List<Long>> bizPropDimMemberMappingOptionalValMap) {
        this.bizPropDimMemberMappingOptionalValMap = bizPropDimMemberMappingOptionalValMap;
    }

    public List<String> getOtherQueryPropS() {
        return otherQueryPropS;
    }

    public void setOtherQueryPropS(List<String> otherQueryPropS) {
        this.otherQueryPropS = otherQueryPropS;
    }
}
