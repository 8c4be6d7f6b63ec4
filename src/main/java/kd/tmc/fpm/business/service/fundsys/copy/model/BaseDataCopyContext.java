/*
 * State shared by the handlers of one fund-system copy: the app that copies, and for each entity
 * number the old-to-new id pairs (and new objects) that earlier handlers produced. The copy starts
 * with one "fpm_bodysysmanage" entry holding the old system id.
 */
package kd.tmc.fpm.business.service.fundsys.copy.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseDataCopyContext {

    public static final String FUND_SYSTEM = "fpm_bodysysmanage";

    private final String appId;

    private final Map<String, List<CopyBaseDataInfo>> copyBDInfoMap = new HashMap<>(8);

    public BaseDataCopyContext(Long oldSystemId, String appId) {
        this.appId = appId;
        CopyBaseDataInfo systemInfo = new CopyBaseDataInfo();
        systemInfo.setOldId(oldSystemId);
        List<CopyBaseDataInfo> systemInfos = new ArrayList<>(1);
        systemInfos.add(systemInfo);
        copyBDInfoMap.put(FUND_SYSTEM, systemInfos);
    }

    public String getAppId() {
        return appId;
    }

    /**
     * 获取某实体已复制的数据，未复制时为空列表
     */
    public List<CopyBaseDataInfo> getCopyBDInfoS(String entityName) {
        return copyBDInfoMap.getOrDefault(entityName, new ArrayList<>(0));
    }

    public void setCopyBDInfoS(String entityName, List<CopyBaseDataInfo> copyBDInfoS) {
        copyBDInfoMap.put(entityName, copyBDInfoS);
    }

    /**
     * 一条被复制的数据：原 id、新 id 及新对象
     */
    public static class CopyBaseDataInfo {

        private Long oldId;

        private Long newId;

        private Object newObj;

        public Long getOldId() {
            return oldId;
        }

        public void setOldId(Long oldId) {
            this.oldId = oldId;
        }

        public Long getNewId() {
            return newId;
        }

        public void setNewId(Long newId) {
            this.newId = newId;
        }

        public Object getNewObj() {
            return newObj;
        }

        public void setNewObj(Object newObj) {
            this.newObj = newObj;
        }
    }
}
