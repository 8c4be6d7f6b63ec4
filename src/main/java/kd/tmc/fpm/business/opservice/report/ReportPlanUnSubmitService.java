/*
 * When a submitted report is withdrawn, deletes the inner-trade pool data of the selected reports
 * whose backed-up template type is detail, leaving other reports untouched.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.innertrade.IReportInnerTradeCheckService;
import kd.tmc.fpm.business.service.innertrade.impl.ReportInnerTradeCheckServiceImpl;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;

/**
 * 上报流程 撤回
 *
 */
public class ReportPlanUnSubmitService  extends AbstractTmcBizOppService {

    private IReportInnerTradeCheckService iReportInnerTradeCheckService = new ReportInnerTradeCheckServiceImpl();


    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("informant");
        // The backed-up template type must be selected, or the detail filter in process cannot
        // match any report.
        selector.add("templatebak.templatetype");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Objects.equals keeps only reports whose template type string equals the DETAIL value, so
        // a null type is excluded rather than throwing.
        List<Long> detailReportIds = Arrays.stream(dataEntities).filter(data ->
                Objects.equals(TemplateTypeEnum.DETAIL.getValue(),data.getString("templatebak.templatetype")))
                .map(data -> data.getLong("id")).collect(Collectors.toList());
        // The delete service is skipped entirely when no detail reports are selected.
        if (EmptyUtil.isNoEmpty(detailReportIds)) {
            iReportInnerTradeCheckService.deleteInnerTradePoolData(detailReportIds);
        }
    }
}
