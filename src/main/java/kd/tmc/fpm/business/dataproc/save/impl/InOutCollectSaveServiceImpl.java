/*
 * Keeps the links between income/expense collection bills and the plan reports that use them, and
 * each bill's apply status, in line with report saves, deletes, audits and un-audits. Each public
 * entry point loads InoutCollect bills through the repository and edits their in-memory relation
 * lists with removeReportRelationIfNeed and addReportRelationIfNeed. It queues JDBC parameter
 * arrays rather than writing row by row. It then runs batches on the TMC route in a fixed order:
 * status updates first, then relation deletes, then relation inserts. Relation rows are always
 * replaced, with a delete and a fresh insert under a new global entry id, never updated in place.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IInOutCollectSaveService;
import kd.tmc.fpm.business.dataproc.save.domain.DataSaveResult;
import kd.tmc.fpm.business.domain.enums.ApplyStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect.InoutReportRelation;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.repository.IInoutCollectRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.utils.GlobalIdUtil;

public class InOutCollectSaveServiceImpl implements IInOutCollectSaveService {

    /**
     * Repository used to load bills together with their relation entries, by bill id or by linked
     * report id; resolved once per instance from the service factory.
     */
    private final IInoutCollectRepository iInoutCollectRepository = FpmServiceFactory.getBizService(IInoutCollectRepository.class);
    /**
     * Deletes one relation entry; parameters are bill id, entry id and report id, the order in
     * which removeReportRelationIfNeed and addReportRelationIfNeed build their arrays.
     */
    private static final String DEL_COLLECT_RELATE_REPORT_SQL = "delete t_fpm_collectrelatereport where fid = ? and fentryid = ? and frelateplanreportid = ?";
    /**
     * Sets the apply status plus the modifier and modify time of one bill; the parameter order is
     * status number, user id, date, bill id.
     */
    private static final String UPDATE_IN_OUT_COLLECT_SQL = "update t_fpm_inoutcollect set fapplystatus = ?, fmodifierid = ?, fmodifytime = ? where fid = ?";
    /**
     * Inserts one relation entry with fseq fixed at 0; the eleven placeholders match the addParam
     * arrays built in both insert paths, so column order and array order must change together.
     */
    private static final String INSERT_COLLECT_RELATE_REPORT_SQL =
            "INSERT INTO t_fpm_collectrelatereport (fid, fentryid, fseq, fbatchno, frelateplanreport, frelateplanreportid, fbodysysid, freporttypeid, freportorgid, freportperiodid, freferplandate, freferplanamount) VALUES(?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Same as UPDATE_IN_OUT_COLLECT_SQL but also sets the bill status; used only when reports are
     * audited.
     */
    private static final String UPDATE_IN_OUT_COLLECT_SQL_2 = "update t_fpm_inoutcollect set fapplystatus = ?, fbillstatus = ?, fmodifierid = ?, fmodifytime = ? where fid = ?";

    @Override
    public void saveOrUpdateReportRelation(List<Long> ids, DataSaveResult dataSaveResult) {
        // A null or empty id list ends the call before anything is loaded or written.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        List<InoutCollect> inoutCollectList = iInoutCollectRepository.load(ids);
        Map<Long, List<Long>> inOutBillIdAndReportDataIdMap = dataSaveResult.getSourceIdAndIdMap();
        List<DynamicObject> deleteReportDataList = dataSaveResult.getDeleteMainDataList();
        List<DynamicObject> saveReportDataList = dataSaveResult.getSaveMainDataList();

        List<Object[]> delCollectRelateReportSqlParamList = new LinkedList<>();
        List<Object[]> addCollectRelateReportSqlParamList = new LinkedList<>();
        List<Object[]> updateInoutCollectSqlParamList = new LinkedList<>();
        // One user id and one timestamp are shared by every row in the update batch.
        Long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();
        for (InoutCollect currInOutData : inoutCollectList) {
            Long billId = currInOutData.getId();
            List<InoutReportRelation> inoutReportRelationList = currInOutData.getInoutReportRelationList();
            inoutReportRelationList = Objects.isNull(inoutReportRelationList) ? new ArrayList<>(0) : inoutReportRelationList;
            // The map must hold an entry for every loaded bill, because passing null to the
            // HashSet constructor throws.
            Set<Long> reportDataIdSet = new HashSet<>(inOutBillIdAndReportDataIdMap.get(billId));
            // Turns the bill's deleted report-data rows into their parent report ids. For example,
            // bill 10 maps to rows {101, 102}; if row 101 was deleted and its parent report has id
            // 7, the set is {7} and the bill's relations to report 7 are dropped.
            Set<Long> reportIdSet = deleteReportDataList.stream()
                    .filter(dy -> reportDataIdSet.contains(dy.getPkValue()))
                    .map(dy -> (DynamicObject) dy.getParent())
                    .map(dy -> dy.getLong("id"))
                    .collect(Collectors.toSet());
            // 移除引用关系
            boolean deleteFlag = removeReportRelationIfNeed(inoutReportRelationList, reportIdSet, billId, delCollectRelateReportSqlParamList);
            // 保存关系
            Map<Long, DynamicObject> reportIdToReportDataMap = saveReportDataList.stream()
                    .filter(dy -> reportDataIdSet.contains(dy.getPkValue()))
                    .collect(Collectors.toMap(dy -> {
                        DynamicObject reportDy = (DynamicObject) dy.getParent();
                        return reportDy.getLong("id");
                    }, Function.identity(), (a, b) -> b));
            boolean insertFlag = addReportRelationIfNeed(inoutReportRelationList, reportIdToReportDataMap,
                    currInOutData, addCollectRelateReportSqlParamList, delCollectRelateReportSqlParamList);
            // A bill that lost nothing and gained nothing is not rewritten, so its modifier and
            // modify time stay unchanged.
            if (!deleteFlag && !insertFlag) {
                continue;
            }
            // A bill left with no relations falls back to NOT_APPLY, and a NOT_APPLY bill that now
            // has relations becomes APPLYING; any other loaded status is written back unchanged,
            // so for such a bill only the audit fields change.
            ApplyStatus applyStatus = CollectionUtils.isEmpty(inoutReportRelationList) ? ApplyStatus.NOT_APPLY
                    : ApplyStatus.NOT_APPLY == currInOutData.getApplyStatus() ? ApplyStatus.APPLYING : currInOutData.getApplyStatus();
            currInOutData.setApplyStatus(applyStatus);
            updateInoutCollectSqlParamList.add(new Object[]{applyStatus.getNumber(), currUserId, currDate, currInOutData.getId()});
        }

        // Status updates run before the relation deletes, and the deletes run before the inserts;
        // all three lists were filled in the loop above.
        if (EmptyUtil.isNoEmpty(updateInoutCollectSqlParamList)) {
            DB.executeBatch(DBRouteConst.TMC, UPDATE_IN_OUT_COLLECT_SQL, updateInoutCollectSqlParamList);
        }
        if (EmptyUtil.isNoEmpty(delCollectRelateReportSqlParamList)) {
            DB.executeBatch(DBRouteConst.TMC, DEL_COLLECT_RELATE_REPORT_SQL, delCollectRelateReportSqlParamList);
        }
        if (EmptyUtil.isNoEmpty(addCollectRelateReportSqlParamList)) {
            DB.executeBatch(DBRouteConst.TMC, INSERT_COLLECT_RELATE_REPORT_SQL, addCollectRelateReportSqlParamList);
        }

    }



    /**
     * Builds a relation from one saved report-data row. Report-level values (name, and type read
     * from reportperiod.reporttype.id) come from the row's parent report object. The system, org
     * member and period member come from the row itself. The plan date and amount are copied from
     * the bill's current values.
     */
    private InoutReportRelation buildRelationInfo(Long reportId, DynamicObject reportDataDy, InoutCollect currInOutData){
        DynamicObject reportDy = (DynamicObject) reportDataDy.getParent();
        InoutReportRelation relationInfo = new InoutReportRelation();
        //关联报表body信息
        relationInfo.setBodySysId(reportDataDy.getLong("system"));
        relationInfo.setBatchNo(currInOutData.getBatchNo());
        relationInfo.setPlanReport(reportDy.getString("name"));
        relationInfo.setPlanReportId(reportId);
        // 报表类型
        Long reportTypeId = reportDy.getLong("reportperiod.reporttype.id");
        relationInfo.setReportTypeId(reportTypeId);
        relationInfo.setReportOrgId(reportDataDy.getLong("orgmem"));
        relationInfo.setReportPeriodId(reportDataDy.getLong("periodmem"));
        relationInfo.setReferPlanDate(currInOutData.getCurrentPlanDate());
        relationInfo.setReferPlanAmount(currInOutData.getCurrentPlanAmount());
        return relationInfo;
    }


    @Override
    public void saveOrUpdateReportRelation(Report report, Map<Long, List<ReportData>> bizBillAndRDMap) {
        List<Object[]> delCollectRelateReportSqlParamList = new LinkedList<>();
        List<Object[]> addCollectRelateReportSqlParamList = new LinkedList<>();
        Map<Long, ApplyStatus> updateInoutCollApplyStsMap = new HashMap<>(32);
        // A one-element set, so the shared removal helper can be reused for a single report.
        Set<Long> reportIdSet = new HashSet<>(1);
        reportIdSet.add(report.getId());

        // 获取所有与该报表关联的收支汇总单据
        List<InoutCollect> needCleanColl = iInoutCollectRepository.loadByReportId(reportIdSet);
        // Indexes the bills found by report id so that the same objects, already cleaned, are
        // reused below when a bill is relinked.
        Map<Long, InoutCollect> needCleanMap = needCleanColl.stream().collect(Collectors.toMap(InoutCollect::getId, Function.identity()));
        if (!EmptyUtil.isEmpty(needCleanColl)) {
            for(InoutCollect inoutCollect : needCleanColl) {
                List<InoutReportRelation> inoutReportRelationList = inoutCollect.getInoutReportRelationList();
                inoutReportRelationList = Objects.isNull(inoutReportRelationList) ? new ArrayList<>(0) : inoutReportRelationList;
                removeReportRelationIfNeed(inoutReportRelationList, reportIdSet, inoutCollect.getId(), delCollectRelateReportSqlParamList);
                inoutCollect.setInoutReportRelationList(inoutReportRelationList);
                // A bill whose only links were to this report is queued as NOT_APPLY; if it is
                // relinked below, the later put on the same id overwrites this with APPLYING.
                if (EmptyUtil.isEmpty(inoutReportRelationList)) {
                    // 已没有关联报表，则将单据的申请状态设为未申请
                    inoutCollect.setApplyStatus(ApplyStatus.NOT_APPLY);
                    updateInoutCollApplyStsMap.put(inoutCollect.getId(), inoutCollect.getApplyStatus());
                }
            }
        }

        // 保存关系
        if (!EmptyUtil.isEmpty(bizBillAndRDMap.keySet())) {
            // Only bills with report data are relinked; an empty map leaves the cleanup above as
            // the whole effect.
            List<InoutCollect> inoutCollectList = iInoutCollectRepository.load(new ArrayList<>(bizBillAndRDMap.keySet()));
            Long systemId = report.getSystemId();
            // Reserves one entry id per bill up front; the index check below falls back to a
            // single new id if the loaded list is ever longer than the array.
            long[] entryIdArr = GlobalIdUtil.genGlobalLongIds(inoutCollectList.size());
            int i = 0;
            for (InoutCollect currInOutData : inoutCollectList) {
                Long id = currInOutData.getId();
                // Prefers the already-cleaned instance so that relations removed above are not
                // queued for deletion a second time.
                InoutCollect inOutData = needCleanMap.getOrDefault(id, currInOutData);
                List<ReportData> reportDataList = bizBillAndRDMap.get(id);
                // Org and period come from the first report data of the bill, so each list must be
                // non-empty; the cast below requires these values to be Long or null.
                Object orgId = reportDataList.get(0).getDimValByDimType(DimensionType.ORG, null);
                Object periodId = reportDataList.get(0).getDimValByDimType(DimensionType.PERIOD, null);

                inOutData.setApplyStatus(ApplyStatus.APPLYING);
                updateInoutCollApplyStsMap.put(currInOutData.getId(), inOutData.getApplyStatus());

                List<InoutReportRelation> inoutReportRelationList = inOutData.getInoutReportRelationList();
                inoutReportRelationList = Objects.isNull(inoutReportRelationList) ? new ArrayList<>(0) : inoutReportRelationList;
                // 移除引用关系
                removeReportRelationIfNeed(inoutReportRelationList, reportIdSet, inOutData.getId(), delCollectRelateReportSqlParamList);

                InoutReportRelation relationInfo = new InoutReportRelation();
                //关联报表body信息
                relationInfo.setBodySysId(systemId);
                relationInfo.setBatchNo(inOutData.getBatchNo());
                relationInfo.setPlanReport(report.getName());
                relationInfo.setPlanReportId(report.getId());
                // 报表类型
                relationInfo.setReportTypeId(report.getReportPeriodType().getReportPeriodId());
                relationInfo.setReportOrgId((Long) orgId);
                relationInfo.setReportPeriodId((Long) periodId);
                relationInfo.setReferPlanDate(inOutData.getCurrentPlanDate());
                relationInfo.setReferPlanAmount(inOutData.getCurrentPlanAmount());
                inoutReportRelationList.add(relationInfo);

                // The new entry id differs from any removed one, which is why relinking needs both
                // a delete and an insert.
                long entryId = i < entryIdArr.length ? entryIdArr[i] : GlobalIdUtil.genGlobalLongId();
                i++;
                Object[] addParam = {currInOutData.getId(), entryId, relationInfo.getBatchNo(),
                        relationInfo.getPlanReport(), relationInfo.getPlanReportId(), relationInfo.getBodySysId(),
                        relationInfo.getReportTypeId(), relationInfo.getReportOrgId(), relationInfo.getReportPeriodId(),
                        relationInfo.getReferPlanDate(), relationInfo.getReferPlanAmount()};
                addCollectRelateReportSqlParamList.add(addParam);
            }
        }

        // Statuses are gathered in a map keyed by bill id, so each bill gets exactly one update
        // row carrying its last assigned status.
        if (updateInoutCollApplyStsMap != null && !updateInoutCollApplyStsMap.isEmpty()) {
            Long currUserId = RequestContext.get().getCurrUserId();
            Date currDate = new Date();
            List<Object[]> updateInoutCollectSqlParamList = new LinkedList<>();
            updateInoutCollApplyStsMap.forEach((id, applyStsEnum) -> {
                updateInoutCollectSqlParamList.add(new Object[]{applyStsEnum.getNumber(), currUserId, currDate, id});
            });

            DB.executeBatch(DBRouteConst.TMC, UPDATE_IN_OUT_COLLECT_SQL, updateInoutCollectSqlParamList);
        }
        if (EmptyUtil.isNoEmpty(delCollectRelateReportSqlParamList)) {
            DB.executeBatch(DBRouteConst.TMC, DEL_COLLECT_RELATE_REPORT_SQL, delCollectRelateReportSqlParamList);
        }
        if (EmptyUtil.isNoEmpty(addCollectRelateReportSqlParamList)) {
            DB.executeBatch(DBRouteConst.TMC, INSERT_COLLECT_RELATE_REPORT_SQL, addCollectRelateReportSqlParamList);
        }
    }


    /**
     * Picks the bills that should fall back to APPLYING after the given reports are un-audited. A
     * bill is kept only when none of its linked reports has ENABLE plan status. For example, bill
     * A linked only to rejected report 5 is kept. Bill B linked to 5 and to enabled report 8 is
     * dropped.
     */
    private List<InoutCollect> reportUnAuditInOutHandel(List<InoutCollect> inoutCollectList, Set<Long> reportIdS){
        // Only bills that also link to reports outside the un-audited set need a status lookup; a
        // bill linked only to those reports needs none.
        List<InoutCollect> otherInOutList = inoutCollectList.stream().filter(item -> {
            List<InoutReportRelation> inoutReportRelationList = item.getInoutReportRelationList();
            return inoutReportRelationList.stream().anyMatch(o -> !reportIdS.contains(o.getPlanReportId()));
        }).collect(Collectors.toList());
        // 获取其他关联明细里的可用报表是否都被驳回
        Set<Long> otherEnableReportIdS = null;
        if(!EmptyUtil.isEmpty(otherInOutList)){
            // Collects every report id these bills link to, including the un-audited ones, and
            // queries their plan status in a single fpm_report query.
            Set<Long> reportIdSet = otherInOutList.stream().map(InoutCollect::getInoutReportRelationList).flatMap(Collection::stream)
                    .map(InoutReportRelation::getPlanReportId).collect(Collectors.toSet());
            DynamicObjectCollection reportDyColl = QueryServiceHelper.query("fpm_report", String.join(",", "id", "planstatus"), new QFilter[]{
                    new QFilter("id", "in", reportIdSet)
            });
            otherEnableReportIdS = reportDyColl.stream()
                    .filter(item -> Objects.equals(ReportStatus.ENABLE.getVal(), item.getString("planstatus")))
                    .map(item -> item.getLong("id")).collect(Collectors.toSet());
        }

        Set<Long> finalOtherEnableReportIdS = otherEnableReportIdS;
        return inoutCollectList.stream().filter(item -> {
            // When no other bill links elsewhere, or none of those reports is enabled, every
            // loaded bill is kept.
            if(EmptyUtil.isEmpty(finalOtherEnableReportIdS)){
                return true;
            }
            List<InoutReportRelation> inoutReportRelationList = item.getInoutReportRelationList();
            return inoutReportRelationList.stream().noneMatch(o -> finalOtherEnableReportIdS.contains(o.getPlanReportId()));
        }).collect(Collectors.toList());
    }

    @Override
    public void updateInOutCollectStsByReportAudit(Set<Long> reportIds) {
        if(EmptyUtil.isEmpty(reportIds)){
            return;
        }
        // 获取所有关联报表对应的收支汇总单据
        List<Long> inOutCollectIds = iInoutCollectRepository.loadPrimaryKeyByReportId(reportIds);
        if(EmptyUtil.isEmpty(inOutCollectIds)){
            return;
        }
        Long currUserId = RequestContext.get().getCurrUserId();
        Date currDate = new Date();
        List<Object[]> updateInoutCollectSqlParamList = inOutCollectIds.stream()
                .map(id -> new Object[]{ApplyStatus.APPLIED.getNumber(), BillStatusEnum.AUDITED.getCode(), currUserId, currDate, id}).collect(Collectors.toList());
        DB.executeBatch(DBRouteConst.TMC, UPDATE_IN_OUT_COLLECT_SQL_2, updateInoutCollectSqlParamList);
    }

    @Override
    public void updateInOutCollectStsByReportUnAudit(Set<Long> reportIds) {
        if(EmptyUtil.isEmpty(reportIds)){
            return;
        }
        List<InoutCollect> inoutCollectList = iInoutCollectRepository.loadByReportId(reportIds);
        //只被一个报表引用且驳回的报表无法用在收支汇总
        List<InoutCollect> waitUpdateList = reportUnAuditInOutHandel(inoutCollectList, reportIds);
        if(!EmptyUtil.isEmpty(waitUpdateList)){
            Long currUserId = RequestContext.get().getCurrUserId();
            Date currDate = new Date();
            List<Object[]> updateInoutCollectSqlParamList = waitUpdateList.stream()
                    .map(info -> new Object[]{ApplyStatus.APPLYING.getNumber(), currUserId, currDate, info.getId()}).collect(Collectors.toList());
            DB.executeBatch(DBRouteConst.TMC, UPDATE_IN_OUT_COLLECT_SQL, updateInoutCollectSqlParamList);
        }
    }


    @Override
    public void deleteReportRelation(Set<Long> reportIdSet) {
        if(EmptyUtil.isEmpty(reportIdSet)){
            return;
        }
        // 获取所有与该报表关联的收支汇总单据
        List<InoutCollect> needCleanColl = iInoutCollectRepository.loadByReportId(reportIdSet);
        List<Object[]> delCollectRelateReportSqlParamList = new LinkedList<>();
        Map<Long, ApplyStatus> updateInoutCollApplyStsMap = new HashMap<>(32);
        if (!EmptyUtil.isEmpty(needCleanColl)) {
            for(InoutCollect inoutCollect : needCleanColl) {
                List<InoutReportRelation> inoutReportRelationList = inoutCollect.getInoutReportRelationList();
                inoutReportRelationList = Objects.isNull(inoutReportRelationList) ? new ArrayList<>(0) : inoutReportRelationList;
                removeReportRelationIfNeed(inoutReportRelationList, reportIdSet, inoutCollect.getId(), delCollectRelateReportSqlParamList);
                inoutCollect.setInoutReportRelationList(inoutReportRelationList);
                if (EmptyUtil.isEmpty(inoutReportRelationList)) {
                    // 已没有关联报表，则将单据的申请状态设为未申请
                    inoutCollect.setApplyStatus(ApplyStatus.NOT_APPLY);
                    updateInoutCollApplyStsMap.put(inoutCollect.getId(), inoutCollect.getApplyStatus());
                }
            }
        }
        if (updateInoutCollApplyStsMap != null && !updateInoutCollApplyStsMap.isEmpty()) {
            Long currUserId = RequestContext.get().getCurrUserId();
            Date currDate = new Date();
            List<Object[]> updateInoutCollectSqlParamList = new LinkedList<>();
            updateInoutCollApplyStsMap.forEach((id, applyStsEnum) -> {
                updateInoutCollectSqlParamList.add(new Object[]{applyStsEnum.getNumber(), currUserId, currDate, id});
            });

            DB.executeBatch(DBRouteConst.TMC, UPDATE_IN_OUT_COLLECT_SQL, updateInoutCollectSqlParamList);
        }
        if (EmptyUtil.isNoEmpty(delCollectRelateReportSqlParamList)) {
            DB.executeBatch(DBRouteConst.TMC, DEL_COLLECT_RELATE_REPORT_SQL, delCollectRelateReportSqlParamList);
        }
    }

    /**
     * Removes, in place, each relation whose report id is in the set, and queues its delete as
     * (bill id, entry id, report id). It returns true only if at least one relation was removed.
     * An empty list or an empty set returns false and queues nothing.
     */
    private boolean removeReportRelationIfNeed(List<InoutReportRelation> inoutReportRelationList, Set<Long> needRemoveReportIdSet, Long inoutBillId,
                                                                             List<Object[]> delCollectRelateReportSqlParamList) {
        if (EmptyUtil.isEmpty(inoutReportRelationList) || EmptyUtil.isEmpty(needRemoveReportIdSet)) {
            return false;
        }
        boolean deleteFlag = false;
        Iterator<InoutReportRelation> iterator = inoutReportRelationList.iterator();
        while (iterator.hasNext()) {
            InoutReportRelation relation = iterator.next();
            if (needRemoveReportIdSet.contains(relation.getPlanReportId())) {
                deleteFlag = true;
                delCollectRelateReportSqlParamList.add(new Object[]{inoutBillId, relation.getId(), relation.getPlanReportId()});
                // Removal goes through the iterator, so the caller's list reflects the new state
                // without a ConcurrentModificationException.
                iterator.remove();
            }
        }
        return deleteFlag;
    }

    /**
     * Replaces relations for each report in the map. Any existing relation to that report is
     * removed and queued for delete, then a fresh relation with a new entry id is appended and
     * queued for insert. It returns false only for an empty map and true otherwise, even when
     * nothing was removed.
     */
    private boolean addReportRelationIfNeed(List<InoutReportRelation> inoutReportRelationList, Map<Long, DynamicObject> reportIdToReportDataMap,
                                                                          InoutCollect currInOutData, List<Object[]> addCollectRelateReportSqlParamList,
                                                                          List<Object[]> delCollectRelateReportSqlParamList) {
        if (EmptyUtil.isEmpty(reportIdToReportDataMap)) {
            return false;
        }
        boolean insertFlag = true;
        Iterator<InoutReportRelation> iterator = inoutReportRelationList.iterator();
        while (iterator.hasNext()) {
            InoutReportRelation relation = iterator.next();
            if (reportIdToReportDataMap.containsKey(relation.getPlanReportId())) {
                delCollectRelateReportSqlParamList.add(new Object[]{currInOutData.getId(), relation.getId(), relation.getPlanReportId()});
                iterator.remove();
            }
        }

        // Entry ids are reserved in one call, one per report in the map, and consumed in iteration
        // order.
        long[] entryIdArr = GlobalIdUtil.genGlobalLongIds(reportIdToReportDataMap.size());
        int i = 0;
        for (Map.Entry<Long, DynamicObject> entry : reportIdToReportDataMap.entrySet()) {
            Long reportId = entry.getKey();
            DynamicObject reportDataDy = entry.getValue();
            InoutReportRelation relationInfo = buildRelationInfo(reportId, reportDataDy, currInOutData);
            inoutReportRelationList.add(relationInfo);

            long entryId = i < entryIdArr.length ? entryIdArr[i] : GlobalIdUtil.genGlobalLongId();
            i++;
            Object[] addParam = {currInOutData.getId(), entryId, relationInfo.getBatchNo(),
                    relationInfo.getPlanReport(), relationInfo.getPlanReportId(), relationInfo.getBodySysId(),
                    relationInfo.getReportTypeId(), relationInfo.getReportOrgId(), relationInfo.getReportPeriodId(),
                    relationInfo.getReferPlanDate(), relationInfo.getReferPlanAmount()};
            addCollectRelateReportSqlParamList.add(addParam);

        }
        return insertFlag;
    }

}
