/*
 * Prepares collected income and expense plan records before they are saved. process first lets
 * InOutCollectHelper set the inner in-out flag on the records. It then fills in a missing fund
 * organization. The distinct apply organizations of records without a fund organization are
 * queried from bos_org in one call. Each such record whose apply organization is flagged
 * fisbankroll then gets that organization as its fund organization.
 */
package kd.tmc.fpm.business.opservice.inoutpool;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.helper.InOutCollectHelper;

/**
 * @Description 收支计划归集保存服务
 */
public class InOutPlanCollectSaveService extends AbstractTmcBizOppService {

    /**
     * setFundOrgIfNeed reads applyorg and fundorg, so both must be in the selector.
     */
    @Override
    public List<String> getSelector() {
        List<String> props = super.getSelector();
        // 申请组织
        props.add("applyorg");
        // 资金组织
        props.add("fundorg");
        // 操作人类型
        props.add("opusertype");
        // 操作人
        props.add("opusername");
        return props;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> dataEntityList = Arrays.stream(dataEntities).collect(Collectors.toList());
        // 计算内部收支标识
        InOutCollectHelper.setInnerInOutFlagIfNeed(dataEntityList);
        // 资金组织为空且申请组织为资金组织时，设置资金组织
        setFundOrgIfNeed(dataEntityList);
    }

    /**
     * Example: records A and B both have apply organization 100 and no fund organization, and
     * record C already has a fund organization. Only 100 is queried. If 100 has fisbankroll true,
     * A and B get 100 as their fund organization and C is left unchanged.
     */
    private void setFundOrgIfNeed(List<DynamicObject> dataEntityList) {
        List<Long> applyOrgIds = dataEntityList.stream()
                .filter(data -> data.containsProperty("fundorg"))
                .filter(data -> data.containsProperty("applyorg"))
                .filter(data -> EmptyUtil.isEmpty(data.getLong("fundorg.id")))
                .map(data -> data.getLong("applyorg.id"))
                .filter(EmptyUtil::isNoEmpty).distinct()
                .collect(Collectors.toList());
        // Returns before any query when every record already has a fund organization or lacks an
        // apply organization.
        if (EmptyUtil.isEmpty(applyOrgIds)) {
            return;
        }
        String selectFields = String.join(",", "id", "fisbankroll");
        DynamicObjectCollection applyOrgDyColl = QueryServiceHelper.query("bos_org", selectFields,
                new QFilter[]{new QFilter("id", "in", applyOrgIds)});
        Map<Long, Boolean> applyOrgMap = applyOrgDyColl.stream()
                .collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getBoolean("fisbankroll")));
        for (DynamicObject dataEntity : dataEntityList) {
            if (EmptyUtil.isNoEmpty(dataEntity.getLong("fundorg.id"))) {
                continue;
            }
            Long applyOrgId = dataEntity.getLong("applyorg.id");
            // containsKey covers apply organizations that the query did not return. Without it,
            // get would unbox a null Boolean.
            if (applyOrgMap.containsKey(applyOrgId) && applyOrgMap.get(applyOrgId)) {
                // 配置取申请组织
                dataEntity.set("fundorg", applyOrgId);
            }
        }
    }

}
