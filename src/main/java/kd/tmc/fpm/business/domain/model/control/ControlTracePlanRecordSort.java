/*
 * The plan execution records of a control trace chain in one order: links by level, records within
 * a link by execution time (no time last). The control execution strategies mark records consumed
 * as they handle them; the lookups by original or related record id return only unconsumed records.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 按追溯链路排好序的执行记录：链路按层级，同一环内按执行时间；已处理（消费）的记录不再返回
 */
public class ControlTracePlanRecordSort implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    /**
     * All records of the chain in one flat list, filled once by the constructor; consumption never
     * removes entries, it only hides them from the two lookups.
     */
    private final List<PlanExecuteRecord> sortedRecordList = new ArrayList<>(16);
    /**
     * Keyed by record id, so two records sharing an id, or all records with a null id, are
     * consumed together.
     */
    private final Set<Long> consumedRecordIds = new HashSet<>(16);

    /**
     * A null trace list leaves the sorted list empty. Both sorts are stable: links of equal level
     * keep their input order, as do records of equal time. Example: link A at level 2 with a
     * record at t1, and link B at level 1 with records at null and t3, give B@t3, B@null, A@t1.
     */
    public ControlTracePlanRecordSort(String key, List<ControlTraceInfo> traceInfoList) {
        this.key = key;
        if (traceInfoList == null) {
            return;
        }
        traceInfoList.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingInt(ControlTraceInfo::getLevel))
                .forEach(info -> info.getPlanExecuteRecordList().stream()
                        .filter(Objects::nonNull)
                        .sorted(Comparator.comparing(PlanExecuteRecord::getExecuteTime, Comparator.nullsLast(Date::compareTo)))
                        .forEach(sortedRecordList::add));
    }

    public String getKey() {
        return key;
    }

    public List<PlanExecuteRecord> getSortedRecordList() {
        return sortedRecordList;
    }

    public void markConsumed(PlanExecuteRecord record) {
        consumedRecordIds.add(record.getId());
    }

    public boolean isConsumed(PlanExecuteRecord record) {
        return consumedRecordIds.contains(record.getId());
    }

    /**
     * 单据上关联该原始记录的未消费记录（如原始记录的释放记录）
     */
    public List<PlanExecuteRecord> getRecordListByOriginalRecordId(Long originalRecordId, BillBizInfo billBizInfo) {
        // A null billBizInfo turns off the bill filter; with a bill id, records lacking
        // billBizInfo are dropped. A null originalRecordId matches records that have none.
        Long billId = billBizInfo == null ? null : billBizInfo.getBillId();
        return sortedRecordList.stream()
                .filter(r -> !isConsumed(r))
                .filter(r -> Objects.equals(r.getOriginalRecordId(), originalRecordId))
                .filter(r -> billId == null || (r.getBillBizInfo() != null && Objects.equals(r.getBillBizInfo().getBillId(), billId)))
                .collect(Collectors.toList());
    }

    /**
     * 由该记录派生（关联）的未消费记录
     */
    public List<PlanExecuteRecord> getRecordListByRelateRecordId(Long relateRecordId) {
        // Objects.equals makes a null relateRecordId match every unconsumed record without one;
        // results keep the sorted order.
        return sortedRecordList.stream()
                .filter(r -> !isConsumed(r))
                .filter(r -> Objects.equals(r.getRelateRecordId(), relateRecordId))
                .collect(Collectors.toList());
    }
}

