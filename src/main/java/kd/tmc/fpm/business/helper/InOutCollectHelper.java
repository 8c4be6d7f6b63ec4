/*
 * Sets the boolean innerinoutflag on in-out records from the type and id of their counterparty.
 * Customer and supplier records are first loaded in one batch per type, reading only
 * internal_company.id. Each row is then flagged true for an organisation counterparty, or for a
 * customer or supplier linked to an internal company, and false otherwise. An extension plugin is
 * called last with the whole list.
 */
package kd.tmc.fpm.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.tmc.fpm.extpoint.IInOutCollectSaveExt;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.InoutOpUserTypeEnum;

public class InOutCollectHelper {

    /**
     * 填充内部往来标志
     */
    public static void setInnerInOutFlagIfNeed(List<DynamicObject> dataEntityList) {
        // Empty input returns before any loading or plugin call.
        if (EmptyUtil.isEmpty(dataEntityList)) {
            return;
        }
        Map<String, Map<Object, DynamicObject>> customerAndSupplierDataMap = loadCustomerAndSupplierDataMap(dataEntityList);
        DynamicObject baseData;
        for (DynamicObject dataEntity : dataEntityList) {
            // Rows lacking any of the three fields are left untouched, though they may still have
            // been part of the batch load.
            if (!dataEntity.containsProperty("opusertype")
                    || !dataEntity.containsProperty("innerinoutflag")
                    || !dataEntity.containsProperty("opusername")) {
                continue;
            }
            String opUserType = dataEntity.getString("opusertype");
            // An organisation counterparty is always internal, with no lookup.
            if (Objects.equals(InoutOpUserTypeEnum.BOS_ORG.getCode(), opUserType)) {
                dataEntity.set("innerinoutflag", Boolean.TRUE);
                continue;
            }
            Long opUserId = getOpUserId(dataEntity);
            boolean customerOrSupplier = Objects.equals(InoutOpUserTypeEnum.BD_CUSTOMER.getCode(), opUserType)
                    || Objects.equals(InoutOpUserTypeEnum.BD_SUPPLIER.getCode(), opUserType);
            if (customerOrSupplier && EmptyUtil.isNoEmpty(opUserId)) {
                // The outer map has an entry for this type, because the batch load keeps every
                // customer or supplier row with a non-empty id. The record itself can still be
                // absent from the loaded map, and then the row falls through to false.
                baseData = customerAndSupplierDataMap.get(opUserType)
                        .get(opUserId);
                if (Objects.nonNull(baseData) && EmptyUtil.isNoEmpty(baseData.getLong("internal_company.id"))) {
                    dataEntity.set("innerinoutflag", Boolean.TRUE);
                    continue;
                }
            }
            dataEntity.set("innerinoutflag", Boolean.FALSE);
        }
        // The plugin runs after every flag is set, so it sees the computed values and can
        // overwrite them.
        setInnerInOutFlagSecondDev(dataEntityList);
    }

    private static Map<String, Map<Object, DynamicObject>> loadCustomerAndSupplierDataMap(List<DynamicObject> dataEntityList) {
        // Groups distinct counterparty ids by opusertype. The type code is also the entity name
        // passed to loadFromCache, so each type costs one query with an id-in filter.
        Map<String, Set<Long>> customerAndSupplierIdMap = dataEntityList.stream()
                .filter(Objects::nonNull)
                .filter(dataEntity -> dataEntity.containsProperty("opusertype"))
                .filter(dataEntity -> dataEntity.containsProperty("opusername"))
                .filter(dataEntity -> {
                    String opUserType = dataEntity.getString("opusertype");
                    return Objects.equals(InoutOpUserTypeEnum.BD_CUSTOMER.getCode(), opUserType)
                            || Objects.equals(InoutOpUserTypeEnum.BD_SUPPLIER.getCode(), opUserType);
                })
                .filter(dataEntity -> {
                    Long opUserId = getOpUserId(dataEntity);
                    return EmptyUtil.isNoEmpty(opUserId);
                })
                .collect(Collectors.groupingBy(key -> key.getString("opusertype"),
                        Collectors.mapping(dy -> getOpUserId(dy), Collectors.toSet())));
        Map<String, Map<Object, DynamicObject>> customerAndSupplierDataMap = new HashMap<>(customerAndSupplierIdMap.size());

        for (Map.Entry<String, Set<Long>> entry : customerAndSupplierIdMap.entrySet()) {
            String entityName = entry.getKey();
            Set<Long> pkList = entry.getValue();
            Map<Object, DynamicObject> dataMap = BusinessDataServiceHelper.loadFromCache(entityName,
                    "internal_company.id", new QFilter[]{new QFilter("id", "in", pkList)});
            customerAndSupplierDataMap.put(entityName, dataMap);
        }
        return customerAndSupplierDataMap;
    }

    private static void setInnerInOutFlagSecondDev(List<DynamicObject> dataEntityList) {
        PluginProxy<IInOutCollectSaveExt> pluginProxy = PluginProxy.create(IInOutCollectSaveExt.class,
                "kd.sdk.tmc.fpm.extpoint.IInOutCollectSaveExt.inOutCollectEditFieldVal");
        // callReplace needs a return value; the Object returned here is not used.
        pluginProxy.callReplace(plugin -> {
            plugin.inOutCollectEditFieldVal(dataEntityList);
            return new Object();
        });
    }

    /**
     * opusername may hold either a referenced record, whose id is read, or a raw Long; null or any
     * other type yields 0L.
     */
    private static Long getOpUserId(DynamicObject dataEntity) {
        Object opUserObj = dataEntity.get("opusername");
        if (Objects.isNull(opUserObj)) {
            return 0L;
        }
        if (opUserObj instanceof DynamicObject) {
            return ((DynamicObject) opUserObj).getLong("id");
        }
        if (opUserObj instanceof Long) {
            return (Long) opUserObj;
        }
        return 0L;
    }
}
