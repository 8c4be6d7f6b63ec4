/*
 * Copies every dimension of the old fund body system into the new one and records each old-to-new
 * id pair under "fpm_dimension" in the shared context. It reads the first "fpm_bodysysmanage"
 * entry, whose new object must already be set, as FundSystemCopyHandler does. It then loads the
 * old dimensions and copies at most one dimension each of the organisation, currency, period,
 * subject and metric types, in that order. After that it copies every dimension whose basedata
 * matches none of those types, saving each copy separately. DimMemberCopyHandler later reads the
 * recorded pairs to point copied members at their new dimensions.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext.CopyBaseDataInfo;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.collections.CollectionUtils;

public class DimCopyHandler extends BaseDataCopyHandler {

    @Override
    public void handler() {
        // Only the first "fpm_bodysysmanage" entry is used, so the context must hold at least one,
        // or get(0) throws.
        CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);
        Long oldSystemId = fundSysInfo.getOldId();
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter(String.join(".", "bodysystem", "id"), "=", oldSystemId);
        // Only ids are queried here; the full objects are loaded from the cache in the next step.
        DynamicObjectCollection dimenIdColl = QueryServiceHelper.query("fpm_dimension", "id", qFilters);
        List<CopyBaseDataInfo> copyBDInfoS = new ArrayList<>();
        // When the old system has no dimensions, the empty list is still published below, so
        // "fpm_dimension" is set rather than left unset.
        if (EmptyUtil.isNoEmpty(dimenIdColl)) {
            List<Object> idList = dimenIdColl.stream().map(e -> e.get("id")).collect(Collectors.toList());
            Map<Object, DynamicObject> dimCacheMap = BusinessDataServiceHelper.loadFromCache(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_dimension"));
            DynamicObject bSysManage = (DynamicObject)fundSysInfo.getNewObj();
            List<DynamicObject> dimList = new ArrayList<>(dimCacheMap.values());
            // If the cache yields nothing for the queried ids, the handler returns before
            // publishing any "fpm_dimension" list.
            if (CollectionUtils.isEmpty(dimList)) {
                return;
            }
            // 组织维度
            copyDim(copyBDInfoS, bSysManage, getDimByType(dimList, DimsionEnums.ORG));
            // 币种维度
            copyDim(copyBDInfoS, bSysManage, getDimByType(dimList, DimsionEnums.CURRENCY));
            // 期间维度
            copyDim(copyBDInfoS, bSysManage, getDimByType(dimList, DimsionEnums.PERIOD));
            // 科目维度
            copyDim(copyBDInfoS, bSysManage, getDimByType(dimList, DimsionEnums.SUBJECT));
            // 指标维度
            copyDim(copyBDInfoS, bSysManage, getDimByType(dimList, DimsionEnums.METRIC));
            // 其他维度
            List<DynamicObject> otherDims = dimList.stream().filter(item -> {
                String type = item.getString("basedata");
                // A dimension passes this filter only if its basedata equals none of the five
                // fixed types, and a null basedata also passes. Extra dimensions of a fixed type
                // beyond the first are excluded here as well as by getDimByType.
                return !DimsionEnums.ORG.getNumber().equals(type) && !DimsionEnums.CURRENCY.getNumber().equals(type)
                        && !DimsionEnums.PERIOD.getNumber().equals(type) && !DimsionEnums.SUBJECT.getNumber().equals(type)
                        && !DimsionEnums.METRIC.getNumber().equals(type);
            }).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(otherDims)) {
                otherDims.forEach(item -> copyDim(copyBDInfoS, bSysManage, item));
            }
        }
        context.setCopyBDInfoS("fpm_dimension", copyBDInfoS);
    }

    private DynamicObject getDimByType(List<DynamicObject> dimList, DimsionEnums dimsionEnums) {
        // Returns the first dimension whose basedata equals the type's number, in the order of the
        // cache map's values, or null when none matches. copyDim ignores a null.
        List<DynamicObject> orgDim = dimList.stream().filter(item -> dimsionEnums.getNumber().equals(item.getString("basedata"))).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(orgDim)) {
            return orgDim.get(0);
        }
        return null;
    }

    /**
     * Builds a new dimension from all fields of the old one except id, owner, audit fields and
     * masterid. It links the copy to the new system, stamps the current user and time, and saves
     * it on its own.
     */
    private void copyDim(List<CopyBaseDataInfo> copyBDInfoS, DynamicObject bSysManage, DynamicObject dim) {
        if (Objects.isNull(dim)) {
            return;
        }
        DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("fpm_dimension");
        DynamicObjectUtil.copy(dim, newDyn, new String[]{"id", "bodysystem",
                "createtime", "creator", "modifytime", "modifier", "masterid"});
        newDyn.set("bodysystem", bSysManage);
        newDyn.set("creator", RequestContext.get().getCurrUserId());
        newDyn.set("createtime", new Date());
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{newDyn});
        // When the save returns an empty first element, no pair is recorded. DimMemberCopyHandler
        // then logs and skips every member of that dimension.
        if (EmptyUtil.isEmpty(save[0])) {
            return;
        }
        CopyBaseDataInfo copyBaseDataInfo = new CopyBaseDataInfo();
        // The old id is the loaded object's primary key, and the new id is read from the saved
        // object returned by the save.
        copyBaseDataInfo.setOldId((Long)dim.getPkValue());
        copyBaseDataInfo.setNewId(((DynamicObject)save[0]).getLong("id"));
        copyBDInfoS.add(copyBaseDataInfo);
    }

}
