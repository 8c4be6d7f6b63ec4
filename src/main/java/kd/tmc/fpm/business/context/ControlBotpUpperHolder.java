/*
 * Holds, for the current thread, the bills of a control request together with the upstream bills
 * they name themselves. A bill pushed down but not saved yet has no link row, so the bill tracker
 * cannot find its source; its own source fields (sourcebilltype, sourcebillid, sourcebillentryid,
 * on the head or on entry rows) still tell it. set keeps them, get returns them for one bill id,
 * clean drops them at the end of the request.
 */
package kd.tmc.fpm.business.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;

public class ControlBotpUpperHolder {

    private static final String SOURCE_TYPE = "sourcebilltype";
    private static final String SOURCE_ID = "sourcebillid";
    private static final String SOURCE_ENTRY_ID = "sourcebillentryid";

    private static final ThreadLocal<Map<Long, List<ControlBOTPInfo>>> HOLDER = ThreadLocal.withInitial(HashMap::new);

    private ControlBotpUpperHolder() {
    }

    public static void set(DynamicObject[] bills) {
        Map<Long, List<ControlBOTPInfo>> upperMap = new HashMap<>(8);
        if (bills != null) {
            for (DynamicObject bill : bills) {
                if (bill == null || bill.getPkValue() == null) {
                    continue;
                }
                List<ControlBOTPInfo> uppers = collectUpper(bill);
                if (!uppers.isEmpty()) {
                    upperMap.put(Long.valueOf(bill.getPkValue().toString()), uppers);
                }
            }
        }
        HOLDER.set(upperMap);
    }

    /** The upstream bills held for the bill id, in the order found; empty when none is held. */
    public static List<ControlBOTPInfo> get(Long billId) {
        List<ControlBOTPInfo> uppers = HOLDER.get().get(billId);
        return uppers == null ? Collections.emptyList() : new ArrayList<>(uppers);
    }

    public static void clean() {
        HOLDER.remove();
    }

    private static List<ControlBOTPInfo> collectUpper(DynamicObject bill) {
        // keyed by entity type and bill id, so entry rows pointing at the same bill count once
        Map<String, ControlBOTPInfo> result = new LinkedHashMap<>(4);
        addIfSource(bill, result);
        for (IDataEntityProperty prop : bill.getDataEntityType().getProperties()) {
            Object value = bill.get(prop);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    addIfSource(row, result);
                }
            }
        }
        return new ArrayList<>(result.values());
    }

    private static void addIfSource(DynamicObject obj, Map<String, ControlBOTPInfo> result) {
        if (!obj.containsProperty(SOURCE_TYPE) || !obj.containsProperty(SOURCE_ID)) {
            return;
        }
        String entityType = obj.getString(SOURCE_TYPE);
        long sourceId = obj.getLong(SOURCE_ID);
        if (EmptyUtil.isEmpty(entityType) || sourceId == 0L) {
            return;
        }
        String key = entityType + "#" + sourceId;
        if (result.containsKey(key)) {
            return;
        }
        ControlBOTPInfo info = new ControlBOTPInfo();
        info.setId(sourceId);
        info.setEntityType(entityType);
        long entryId = obj.containsProperty(SOURCE_ENTRY_ID) ? obj.getLong(SOURCE_ENTRY_ID) : 0L;
        info.setEntryId(entryId == 0L ? null : entryId);
        info.setLevel(result.size());
        result.put(key, info);
    }
}
