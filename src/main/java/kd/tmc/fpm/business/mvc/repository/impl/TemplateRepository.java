/*
 * Reads templates (fpm_template) and template backups (fpm_templatebak) and turns them into
 * ReportTemplate with TemplatePOConverter. A backup is a copy of all fields and entries of a
 * template plus templateid, the template it was taken from.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;

/**
 * Loads templates and backups through EntityLoader, and converts both kinds of object the same
 * way. backupTemplateList saves a copy of each given template and returns the backups as they read
 * back after saving.
 */
public class TemplateRepository implements ITemplateRepository {

    public static final String TEMPLATE = "fpm_template";
    public static final String TEMPLATE_BAK = "fpm_templatebak";

    @Override
    public ReportTemplate loadTemplate(Long templateId) {
        DynamicObject dy = EntityLoader.loadSingle(TEMPLATE, templateId);
        // Returns null when no template has this id.
        return dy == null ? null : TemplatePOConverter.convertToTemplate(dy);
    }

    @Override
    public ReportTemplate loadTemplateBak(Long templateBakId) {
        DynamicObject dy = EntityLoader.loadSingle(TEMPLATE_BAK, templateBakId);
        // A backup holds the same fields as a template, so the same converter builds it.
        return dy == null ? null : TemplatePOConverter.convertToTemplate(dy);
    }

    /** Loads several backups at once, in no particular order. */
    public List<ReportTemplate> loadTemplateBak(List<Long> templateBakIds) {
        return Arrays.stream(EntityLoader.loadByIds(TEMPLATE_BAK, templateBakIds))
                .map(TemplatePOConverter::convertToTemplate).collect(Collectors.toList());
    }

    @Override
    public List<ReportTemplate> loadTemplateByPeriodType(Long systemId, Long reportPeriodId) {
        // The query keeps enabled, released templates of the system. Then each template is kept
        // only if one of its report type ids equals reportPeriodId. A null reportPeriodId keeps
        // them all.
        QFilter filter = new QFilter("model", "=", systemId).and("enable", "=", "1").and("isrelease", "=", "1");
        return Arrays.stream(EntityLoader.load(TEMPLATE, filter))
                .map(TemplatePOConverter::convertToTemplate)
                .filter(t -> reportPeriodId == null || t.getReportTypeList().stream()
                        .map(TemplateReportType::getReportTypeId).anyMatch(id -> Objects.equals(id, reportPeriodId)))
                .collect(Collectors.toList());
    }

    @Override
    public List<ReportTemplate> backupTemplateList(List<Long> templateIds) {
        if (EmptyUtil.isEmpty(templateIds)) {
            return new ArrayList<>(0);
        }
        // Null and repeated ids are removed, so each template is backed up once. Ids that match no
        // template are simply absent from the load.
        List<Long> distinctIds = templateIds.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList());
        DynamicObject[] templates = EntityLoader.loadByIds(TEMPLATE, distinctIds);
        List<DynamicObject> backups = new ArrayList<>(templates.length);
        for (DynamicObject template : templates) {
            DynamicObject backup = TmcDataServiceHelper.newDynamicObject(TEMPLATE_BAK);
            // Every field except id is copied, so the save gives the backup its own new id.
            // templateid keeps the link to the source template.
            DynamicObjectUtil.copy(template, backup, new String[]{"id"});
            backup.set("templateid", template.getLong("id"));
            backups.add(backup);
        }
        // All backups are saved in one batch and then reloaded by their new ids. The result can
        // differ from templateIds in order and length.
        Object[] saved = SaveServiceHelper.save(backups.toArray(new DynamicObject[0]));
        List<Long> backupIds = Arrays.stream(saved).map(o -> ((DynamicObject) o).getLong("id")).collect(Collectors.toList());
        return loadTemplateBak(backupIds);
    }
}
