/*
 * Internal offsetting of summary plans: the amounts of inner trades between organisations under
 * one summary organisation cancel out in that organisation's summary. The offsets are computed per
 * summary plan record from the enabled internal offset rules and kept as inner cancel records
 * (fpm_innercancelrecord), one per offset report data row and summary record.
 */
package kd.tmc.fpm.business.mvc.service.interior.offset;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.interior.offset.InternalOffsetQResult;
import kd.tmc.fpm.business.domain.model.interior.offset.InternalOffsetQueryParam;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public interface IInternalOffsetService {

    /**
     * 查询体系下维度值在查询范围内的抵消数据，每条报表数据一条结果，含各汇总组织的抵消金额
     */
    FpmOperateResult<List<InternalOffsetQResult>> queryInternalOffsetData(InternalOffsetQueryParam param);

    /**
     * 按内部抵消规则重新计算汇总记录的抵消数据并保存，返回该汇总记录的抵消数据
     */
    FpmOperateResult<List<InternalOffsetQResult>> calculateInternalOffset(SumPlanRecord sumPlanRecord, FundPlanSystem system);

    /**
     * 加载汇总记录已保存的抵消数据
     */
    List<InternalOffsetQResult> loadInternalOffsetData(Long sumPlanRecordId, FundPlanSystem system);
}
