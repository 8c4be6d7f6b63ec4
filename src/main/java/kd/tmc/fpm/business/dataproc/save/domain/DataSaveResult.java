/*
 * What a report data save did: the main data rows saved and deleted (entry rows whose parent is
 * their report), and for each source bill id the ids of the rows planned from it.
 */
package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSaveResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DynamicObject> saveMainDataList = new ArrayList<>(16);
    private List<DynamicObject> deleteMainDataList = new ArrayList<>(16);
    private Map<Long, List<Long>> sourceIdAndIdMap = new HashMap<>(16);

    public List<DynamicObject> getSaveMainDataList() {
        return saveMainDataList;
    }

    public void setSaveMainDataList(List<DynamicObject> saveMainDataList) {
        this.saveMainDataList = saveMainDataList;
    }

    public List<DynamicObject> getDeleteMainDataList() {
        return deleteMainDataList;
    }

    public void setDeleteMainDataList(List<DynamicObject> deleteMainDataList) {
        this.deleteMainDataList = deleteMainDataList;
    }

    public Map<Long, List<Long>> getSourceIdAndIdMap() {
        return sourceIdAndIdMap;
    }

    public void setSourceIdAndIdMap(Map<Long, List<Long>> sourceIdAndIdMap) {
        this.sourceIdAndIdMap = sourceIdAndIdMap;
    }

    /** Records that the row with this id was planned from the source bill. */
    public void addSourceId(Long sourceId, Long reportDataId) {
        List<Long> ids = sourceIdAndIdMap.computeIfAbsent(sourceId, k -> new ArrayList<>(4));
        if (!ids.contains(reportDataId)) {
            ids.add(reportDataId);
        }
    }
}
