/*
 * Builds flat lists of bills linked to one bill through the platform's bill tracking service,
 * upstream or downstream. Each returned entry carries a bill id, its entity type and a level.
 * findUpBill first puts in entries held by ControlBotpUpperHolder for the id whose entity types
 * the tracker did not return. It then appends the tracker's bills, so tracker levels continue
 * after the held ones.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.context.ControlBotpUpperHolder;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;

public class ControlBOTPHelper {
    private static final Log logger = LogFactory.getLog(ControlBOTPHelper.class);

    /**
     * Levels are counted per entity type, not per bill: every bill of one entity type gets the
     * same level, and the next type gets the next number. For example, with two held entries and
     * source types A (bills 1, 2) and B (bill 3), the held entries get 0 and 1, bills 1 and 2 get
     * 2, and bill 3 gets 3.
     */
    public static List<ControlBOTPInfo> findUpBill(String entityType, Long id) {
        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(entityType, new Long[]{id});
        logger.info("定位问题，entityType:{}, sourcebillid:{}, findUpBill sourceBills:{}", entityType, id, sourceBills);
        Set<Map.Entry<String, HashSet<Long>>> entries = sourceBills.entrySet();
        List<ControlBOTPInfo> controlBOTPInfos = new ArrayList<>(entries.size());
        fillUpperIfNeed(sourceBills, controlBOTPInfos, id);
        // The starting level equals the number of held entries added, so it is 0 when
        // fillUpperIfNeed added none.
        int level = controlBOTPInfos.size();
        for (Map.Entry<String, HashSet<Long>> entry : entries) {
            String billSign = entry.getKey();
            for (Long billId : entry.getValue()) {
                ControlBOTPInfo controlBOTPInfo = new ControlBOTPInfo();
                controlBOTPInfo.setId(billId);
                controlBOTPInfo.setEntityType(billSign);
                controlBOTPInfo.setLevel(level);
                controlBOTPInfos.add(controlBOTPInfo);
            }
            level++;
        }
        return controlBOTPInfos;
    }

    /**
     * Uses the same per-type numbering as findUpBill but starts at 0 and adds no held entries. The
     * order of levels follows the map's entry order.
     */
    public static List<ControlBOTPInfo> findDownBill(String entityType, Long id) {
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entityType, new Long[]{id});
        Set<Map.Entry<String, HashSet<Long>>> entries = targetBills.entrySet();
        List<ControlBOTPInfo> controlBOTPInfos = new ArrayList<>(entries.size());
        int level = 0;
        for (Map.Entry<String, HashSet<Long>> entry : entries) {
            String billSign = entry.getKey();
            for (Long billId : entry.getValue()) {
                ControlBOTPInfo controlBOTPInfo = new ControlBOTPInfo();
                controlBOTPInfo.setId(billId);
                controlBOTPInfo.setEntityType(billSign);
                controlBOTPInfo.setLevel(level);
                controlBOTPInfos.add(controlBOTPInfo);
            }
            level++;
        }
        return controlBOTPInfos;
    }

    /**
     * Adds the held entries for id to the result list, skipping those whose entity type the
     * tracker already returned. The kept entries are renumbered 0, 1, 2 in list order, which
     * overwrites the level on the held objects themselves.
     */
    private static void fillUpperIfNeed(Map<String, HashSet<Long>> sourceBills, List<ControlBOTPInfo> controlBOTPInfos, Long id) {
        List<ControlBOTPInfo> controlBOTPInfosList = ControlBotpUpperHolder.get(id);
        if (EmptyUtil.isEmpty(controlBOTPInfosList)) {
            logger.info("filter empty 85");
            return;
        }
        for (ControlBOTPInfo controlBOTPInfo : controlBOTPInfosList) {
            logger.info("定位问题，controlBOTPInfo,id:{}, entryid:{}, entityType:{}, level:{}",
                    controlBOTPInfo.getId(), controlBOTPInfo.getEntryId(), controlBOTPInfo.getEntityType(), controlBOTPInfo.getLevel());
        }
        List<ControlBOTPInfo> botpInfos = controlBOTPInfosList.stream().filter(
                c -> !sourceBills.containsKey(c.getEntityType())).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(botpInfos)) {
            logger.info("filter empty 93");
            return;
        }
        for (int i = 0; i < botpInfos.size(); ++i) {
            ControlBOTPInfo controlBOTPInfo = botpInfos.get(i);
            controlBOTPInfo.setLevel(i);
            controlBOTPInfos.add(controlBOTPInfo);
        }
    }
}
