/*
 * Turns an execution log parameter into a control execution parameter. The dimension ids and
 * values become the parameter's DimensionInfoBean; the values of the org and subject dimensions
 * (told by the dimension's basedata type in fpm_dimension) also become its report org and subject.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class ControlExecuteParamConverter implements IConverter<ControlExecuteParam, ControlExcuteServiceLogParamDTO> {

    @Override
    public ControlExecuteParam convert(ControlExcuteServiceLogParamDTO dto) {
        ControlExecuteParam param = new ControlExecuteParam();
        param.setId(dto.getId());
        param.setBillBizInfo(dto.getBillBizInfo());
        param.setSystemId(dto.getSystemId());
        param.setReportTypeId(dto.getReportTypeId());
        param.setReportPeriodId(dto.getReportPeriodId());
        // The amount is copied only when present; otherwise the parameter keeps whatever default
        // ControlExecuteParam has.
        if (dto.getAmount() != null) {
            param.setAmount(dto.getAmount());
        }
        param.setExecuteDate(dto.getExecuteDate());
        param.setOriginalRecordId(dto.getOriginalRecordId());
        // Both lists are copied, and a null list becomes an empty one. The bean gets its own
        // lists, and the loop below can index them without null checks.
        List<Long> dimIds = dto.getDimensionIdList() == null ? new ArrayList<>(0) : new ArrayList<>(dto.getDimensionIdList());
        List<Object> dimVals = dto.getDimValList() == null ? new ArrayList<>(0) : new ArrayList<>(dto.getDimValList());
        param.setDimensionInfoBean(DimensionInfoBean.of(dimIds, dimVals));
        // Without dimensions no query is made, and the report org and subject are left unset.
        if (EmptyUtil.isEmpty(dimIds)) {
            return param;
        }
        // One query fetches the basedata type of all dimension ids at once. A null type becomes
        // "", which never equals a dimension type number, so that dimension is simply skipped. On
        // a duplicate id the first row is kept.
        Map<Long, String> dimTypeMap = QueryServiceHelper.query("fpm_dimension", "id,basedata",
                new QFilter[]{new QFilter("id", "in", dimIds)}).stream()
                .collect(Collectors.toMap(d -> d.getLong("id"), d -> Objects.toString(d.getString("basedata"), ""), (a, b) -> a));
        // Ids and values are paired by index, up to the shorter list. Example: ids [10, 20, 30]
        // with values [a, b] checks only 10→a and 20→b.
        for (int i = 0; i < dimIds.size() && i < dimVals.size(); i++) {
            String type = dimTypeMap.get(dimIds.get(i));
            Long val = toLong(dimVals.get(i));
            // When several dimensions have the org type, or several have the subject type, the
            // last pair in list order wins.
            if (DimensionType.ORG.getNumber().equals(type)) {
                param.setReportOrgId(val);
            } else if (DimensionType.SUBJECTS.getNumber().equals(type)) {
                param.setSubjectId(val);
            }
        }
        return param;
    }

    /**
     * A DynamicObject is first replaced by its primary key. A Number is truncated to long, so 12.7
     * gives 12. Anything else is parsed only when its text is an optional minus sign followed by
     * digits: "123" gives 123, while "12a" or null gives null.
     */
    private static Long toLong(Object val) {
        if (val instanceof DynamicObject) {
            val = ((DynamicObject) val).getPkValue();
        }
        if (val instanceof Number) {
            return ((Number) val).longValue();
        }
        return val == null || !val.toString().matches("-?\\d+") ? null : Long.valueOf(val.toString());
    }
}
