/*
 * Data helpers of the product over the platform's data services: a reference object that holds
 * only an id, and a row count by filter.
 */
package kd.tmc.fpm.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class FpmDataServiceHelper {

    /**
     * 构建只含主键的实体对象，用于给基础资料/引用字段赋值
     */
    public static DynamicObject newDynamicObject(String entityName, Object id) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        dynamicObject.set("id", id);
        return dynamicObject;
    }

    /**
     * 按条件统计实体数据行数
     */
    public static int count(String entityName, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, "id", filters).size();
    }
}
