/*
 * Reads plan templates and their backups. A report works on a backup of its template, so later
 * changes of the template leave the report as it was.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public interface ITemplateRepository {

    ReportTemplate loadTemplate(Long templateId);

    /** A template backup; its copy id is the template it was taken from. */
    ReportTemplate loadTemplateBak(Long templateBakId);

    /** The released, enabled templates of the system that apply to the report type. */
    List<ReportTemplate> loadTemplateByPeriodType(Long systemId, Long reportPeriodId);

    /** Stores a backup of each template and returns the backups. */
    List<ReportTemplate> backupTemplateList(List<Long> templateIds);
}
