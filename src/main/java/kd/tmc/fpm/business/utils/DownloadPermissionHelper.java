/*
 * Records in the distributed cache which bill and permission item an exported temporary file
 * belongs to. The entry is keyed by the file id taken from the download URL. The two control
 * methods collect the entity number, service app id and a bill primary key, from a bill form or
 * from a list view. They pass these, with the export permission item, to putPermission, which
 * writes the entry with a two-hour lifetime.
 */
package kd.tmc.fpm.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.UrlUtil;
import kd.bos.list.IListView;

public class DownloadPermissionHelper {

    public static final String EXPORT_PERMISSION_ITEM_ID="4730fc9f000004ae";

    /**
     * 为单据导出的临时文件登记下载权限校验信息
     */
    public static void controlExportPermission(String url, IFormView formView){
        putPermission(url, formView.getEntityId(), formView.getFormShowParameter().getServiceAppId(), 
                formView.getModel().getDataEntity().getPkValue(), EXPORT_PERMISSION_ITEM_ID);
    }

    /**
     * 为列表导出的临时文件登记下载权限校验信息，以首个选中行作为校验单据
     */
    public static void controlListExportPermission(String url, List<Long> selectedIdList, IFormView formView) {
        // The view must be an IListView, or the cast fails, and selectedIdList must be non-empty,
        // since get(0) throws on an empty list. Only the first selected id is recorded; other
        // selected rows are not stored.
        putPermission(url, ((IListView)formView).getBillFormId(), formView.getFormShowParameter().getServiceAppId(), 
                selectedIdList.get(0), EXPORT_PERMISSION_ITEM_ID);
    }

    /**
     * 按临时文件id缓存权限校验信息，有效期7200秒
     */
    public static void putPermission(String url, Object entity, Object appId, Object billPkId, Object permissionItemId) {
        DistributeSessionlessCache redisCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("", new DistributeCacheHAPolicy(true, true));
        
        String tempFileId = UrlUtil.getParam(url, "id");
        Map<String, Object> refEntitiyMap = new HashMap<>(4);
        refEntitiyMap.put("entityNum", entity);
        refEntitiyMap.put("appId", appId);
        refEntitiyMap.put("billPkId", billPkId);
        refEntitiyMap.put("permissionItemId", permissionItemId);

        // The key is "TempFileCheckId:" plus the url's id query parameter, and the value is the
        // four-field map serialized to JSON. 7200 seconds is two hours.
        redisCache.put("TempFileCheckId:" + tempFileId, SerializationUtils.toJsonString(refEntitiyMap), 7200);
    }
}
