/*
 * Finds the dimension member that a business bill maps to through a dimension member mapping:
 * the basedata record in the bill's mapped field (or, when that maps nowhere, in its assist
 * field) is looked up among the mapping lines, and the first mapped member inside the template's
 * member scope is the result. process must run before getResult; no match gives null.
 */
package kd.tmc.fpm.business.service.smart.getval.service.mapping.strategy;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;

public class DimMemberMappingStrategy {

    private final MatchMapping matchMapping;

    private final BillBizInfo billBizInfo;

    /** Whether the mapped member must lie in the template's member scope. */
    private final boolean checkMemberScope;

    private final Set<Long> tplMemberScope;

    /** Kept for the caller's provider of the mapped basedata; the bill props already carry the ids. */
    private final DimMappingBaseDataProvider baseDataProvider;

    private MappingInfo result;

    public DimMemberMappingStrategy(MatchMapping matchMapping, BillBizInfo billBizInfo, boolean checkMemberScope,
                                    Set<Long> tplMemberScope, DimMappingBaseDataProvider baseDataProvider) {
        this.matchMapping = matchMapping;
        this.billBizInfo = billBizInfo;
        this.checkMemberScope = checkMemberScope;
        this.tplMemberScope = tplMemberScope;
        this.baseDataProvider = baseDataProvider;
    }

    public void process() {
        result = null;
        DimMemberMapping dimMapping = matchMapping.getDimMapping();
        if (dimMapping == null || billBizInfo == null || billBizInfo.getBizProps() == null) {
            return;
        }
        result = match(dimMapping, getMainId(matchMapping.getBizProp()));
        if (result == null && EmptyUtil.isNoEmpty(matchMapping.getAssistBizProp())) {
            result = match(dimMapping, getMainId(matchMapping.getAssistBizProp()));
        }
    }

    public MappingInfo getResult() {
        return result;
    }

    private MappingInfo match(DimMemberMapping dimMapping, Long mainId) {
        if (mainId == null) {
            return null;
        }
        List<MappingInfo> infos = dimMapping.getMappingInfoByMainId(mainId);
        return infos.stream()
                .filter(info -> !checkMemberScope || tplMemberScope == null || tplMemberScope.contains(info.getMemberId()))
                .findFirst().orElse(null);
    }

    /**
     * 业务字段上的基础资料 id：取值对应的基础资料 id，取值本身为 id 或基础资料对象时取其 id
     */
    private Long getMainId(String bizProp) {
        if (EmptyUtil.isEmpty(bizProp)) {
            return null;
        }
        Optional<BizProps> props = billBizInfo.getBizProps().stream()
                .filter(p -> Objects.equals(bizProp, p.getBizProp())).findFirst();
        if (!props.isPresent()) {
            return null;
        }
        if (EmptyUtil.isNoEmpty(props.get().getBaseDataId())) {
            return props.get().getBaseDataId();
        }
        Object value = props.get().getValue();
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d+")) {
            return Long.valueOf((String) value);
        }
        return null;
    }
}
