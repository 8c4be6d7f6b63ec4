/*
 * Builds a VerifyReport from a flat fpm_report row selected with id, billno, bodysys.id,
 * template.id, reportorg.id, reportperiod.id, initflag and billstatus. The org carries just its id;
 * the template its type and main-table flag, the period its report type (both read by id), which
 * the rule checks group and filter reports by.
 */
package kd.tmc.fpm.business.mvc.converter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * Registered in ConverterFactory with VerifyReport as the target and DynamicObject as the source.
 * Each call runs two single-row queries, one on fpm_template and one on fpm_member, so converting
 * n rows costs 2n queries.
 */
public class VerifyReportConverter implements IConverter<VerifyReport, DynamicObject> {

    @Override
    public VerifyReport convert(DynamicObject row) {
        ReportTemplate template = new ReportTemplate();
        template.setId(row.getLong("template.id"));
        // When no fpm_template row has this id, the template keeps only its id, and its type and
        // main-table flag stay unset.
        DynamicObject templateRow = QueryServiceHelper.queryOne("fpm_template", "templatetype,ismaintable",
                new QFilter("id", "=", template.getId()).toArray());
        if (templateRow != null) {
            template.setTemplateType(TemplateType.getByNumber(templateRow.getString("templatetype")));
            template.setMainTable(templateRow.getBoolean("ismaintable"));
        }
        OrgMember orgMember = new OrgMember();
        orgMember.setId(row.getLong("reportorg.id"));
        PeriodMember periodMember = new PeriodMember();
        periodMember.setId(row.getLong("reportperiod.id"));
        // The period member is looked up by the same id the report row carries, and only number,
        // name and report type are filled from it.
        DynamicObject periodRow = QueryServiceHelper.queryOne("fpm_member", "number,name,reporttype.id",
                new QFilter("id", "=", periodMember.getId()).toArray());
        if (periodRow != null) {
            periodMember.setNumber(periodRow.getString("number"));
            periodMember.setName(periodRow.getString("name"));
            long reportTypeId = periodRow.getLong("reporttype.id");
            // A period with no report type reads back as id 0. It is stored as null rather than 0,
            // so callers can test for a missing report type with a null check.
            periodMember.setPeriodTypeId(reportTypeId == 0L ? null : reportTypeId);
        }
        VerifyReport report = new VerifyReport()
                .setId(row.getLong("id"))
                .setNumber(row.getString("billno"))
                .setSystemId(row.getLong("bodysys.id"))
                .setTemplate(template)
                .setOrgMember(orgMember)
                .setPeriodMember(periodMember)
                .setInitflag(row.getBoolean("initflag"));
        // The bill status is matched by code against every enum value with no early exit. An
        // unknown or null billstatus leaves the report status unset, and if two values shared a
        // code the later one would be kept.
        String billStatus = row.getString("billstatus");
        for (BillStatusEnum status : BillStatusEnum.values()) {
            if (status.getCode().equals(billStatus)) {
                report.setBillStatusEnum(status);
            }
        }
        return report;
    }
}
