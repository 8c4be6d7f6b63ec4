/*
 * Look-ups on plan templates (fpm_template).
 */
package kd.tmc.fpm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;

public class TemplateHelper {

    private TemplateHelper() {
    }

    /**
     * The enabled statistic template of the fund plan system that is marked as its default query
     * template (id, number, name), or null when there is none.
     */
    public static DynamicObject getDefaultTemplateExist(Object systemId) {
        return QueryServiceHelper.queryOne("fpm_template", "id,number,name", new QFilter[]{
                new QFilter("model", "=", systemId),
                new QFilter("enable", "=", "1"),
                new QFilter("templateuses", "=", TemplateUsesEnum.STATISTIC.getValue()),
                new QFilter("dfquerytpl", "=", true)});
    }
}
