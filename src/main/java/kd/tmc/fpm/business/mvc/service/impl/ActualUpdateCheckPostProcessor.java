/*
 * Checks the parameters of an actual-update operation against the bill's actual records. Each
 * parameter is paired with an effective actual record of its bill in the same system and report
 * type (the same report org and subject first); a parameter without one has nothing to update and
 * is dropped, and so is one whose amount equals the record's. The others keep the difference as
 * their amount and the record as the one they update.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 * Narrows and rewrites the control parameters of an update operation in place, before later
 * control steps see them. A single repository load fetches the successful, undeleted write records
 * of all the bills involved, grouped by bill id. Each parameter then claims the best-scoring
 * record of its bill that no earlier parameter has claimed. Parameters are removed through the
 * list iterator, so the caller sees a shorter list, and each kept parameter carries a change
 * amount instead of a full amount.
 */
public class ActualUpdateCheckPostProcessor implements IControlExecuteParamPostProcessor {

    private static final Log logger = LogFactory.getLog(ActualUpdateCheckPostProcessor.class);

    @Override
    public int getOrder() {
        return 0;
    }

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        // The empty check also avoids a repository load with no bill ids.
        if (!controlContext.getPlanExecuteOpType().isUpdate() || controlExecuteParamList.isEmpty()) {
            return;
        }
        Set<Long> billIds = controlExecuteParamList.stream().map(p -> p.getBillBizInfo().getBillId()).collect(Collectors.toSet());
        Map<Long, List<PlanExecuteRecord>> billActRecordMap = FpmServiceFactory.getBizService(IControlRepository.class)
                .loadPlanExecuteRecordByBillId(billIds).stream()
                .filter(r -> r.getExecuteOpType() == PlanExecuteOpType.WRITE && r.getExecuteStatus() == PlanExecuteStatus.SUCCESS
                        && !Boolean.TRUE.equals(r.getDeleteStatus()) && r.getBillBizInfo() != null)
                .collect(Collectors.groupingBy(r -> r.getBillBizInfo().getBillId()));
        // Ids of records already paired in this call, so that each record is given to at most one
        // parameter when a bill has several.
        Set<Long> usedRecordIds = new HashSet<>(8);
        for (Iterator<ControlExecuteParam> iterator = controlExecuteParamList.iterator(); iterator.hasNext(); ) {
            ControlExecuteParam param = iterator.next();
            // A record scores 0 when org and subject both match, 1 when only the org matches, 2
            // when only the subject matches and 3 when neither does. For example, a record with
            // the same org but another subject (1) beats one with the same subject but another org
            // (2).
            Optional<PlanExecuteRecord> original = billActRecordMap.getOrDefault(param.getBillBizInfo().getBillId(), Collections.emptyList()).stream()
                    .filter(r -> !usedRecordIds.contains(r.getId()))
                    .filter(r -> Objects.equals(r.getSystemId(), param.getSystemId()) && Objects.equals(r.getReportTypeId(), param.getReportTypeId()))
                    .min(Comparator.comparingInt(r -> (Objects.equals(r.getReportOrgId(), param.getReportOrgId()) ? 0 : 2)
                            + (Objects.equals(r.getSubjectId(), param.getSubjectId()) ? 0 : 1)));
            if (!original.isPresent()) {
                logger.info("业务单据：{}，在体系{}编报类型{}下没有实占记录，无需更新", param.getBillBizInfo().getBillNo(), param.getSystemId(), param.getReportTypeId());
                iterator.remove();
                continue;
            }
            PlanExecuteRecord record = original.get();
            usedRecordIds.add(record.getId());
            // Null counts as zero on both sides: a parameter of 150 against a recorded 100 gives
            // 50, and a parameter of 80 gives -20.
            BigDecimal diff = CommonUtils.getValueIfNull(param.getAmount()).subtract(CommonUtils.getValueIfNull(record.getExecuteAmt()));
            // signum ignores scale, so 100.00 against 100 counts as unchanged.
            if (diff.signum() == 0) {
                logger.info("业务单据：{}，实占金额未变化，无需更新", param.getBillBizInfo().getBillNo());
                iterator.remove();
                continue;
            }
            // If the context already holds an instance for this id, that instance is reused, so
            // every later step shares one object per record.
            PlanExecuteRecord canonical = controlContext.getPlanExecuteRecordMap().computeIfAbsent(record.getId(), id -> record);
            param.setAmount(diff);
            param.setOriginalPlanExecuteRecord(canonical);
            param.setOriginalRecordId(canonical.getId());
        }
    }
}
