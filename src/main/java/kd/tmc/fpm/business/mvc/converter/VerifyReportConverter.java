/*
 * Builds a VerifyReport from a flat fpm_report row selected with id, billno, bodysys.id,
 * template.id, reportorg.id, reportperiod.id, initflag and billstatus. The template, org and period
 * carry just their ids.
 */
package kd.tmc.fpm.business.mvc.converter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

public class VerifyReportConverter implements IConverter<VerifyReport, DynamicObject> {

    @Override
    public VerifyReport convert(DynamicObject row) {
        ReportTemplate template = new ReportTemplate();
        template.setId(row.getLong("template.id"));
        OrgMember orgMember = new OrgMember();
        orgMember.setId(row.getLong("reportorg.id"));
        PeriodMember periodMember = new PeriodMember();
        periodMember.setId(row.getLong("reportperiod.id"));
        VerifyReport report = new VerifyReport()
                .setId(row.getLong("id"))
                .setNumber(row.getString("billno"))
                .setSystemId(row.getLong("bodysys.id"))
                .setTemplate(template)
                .setOrgMember(orgMember)
                .setPeriodMember(periodMember)
                .setInitflag(row.getBoolean("initflag"));
        String billStatus = row.getString("billstatus");
        for (BillStatusEnum status : BillStatusEnum.values()) {
            if (status.getCode().equals(billStatus)) {
                report.setBillStatusEnum(status);
            }
        }
        return report;
    }
}
