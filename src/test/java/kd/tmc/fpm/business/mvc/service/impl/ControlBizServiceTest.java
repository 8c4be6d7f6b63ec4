/*
 * Calls the control service bean's queryBalance and queryBalanceDetail by name and checks the
 * BalanceResult they return. The checks cover plan, lock and fact amounts per plan row, the
 * dimension names and values chosen through a config map, and the error when no control strategy
 * applies. param builds one bill's query for system 100, report type 110 and period 191, with four
 * dimension values and an amount. queryBalance wraps the bills in a context in PRE_OCCUPY_WRITE
 * mode. Config keys are the output field names, and their values pick the dimension or detail type
 * that fills each field's name and value.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.call;
import static standin.JobTestSupport.load;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.query.BalanceResult;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.QueryDetailParam;

/** The balance query that a bill form of another module calls by name before it occupies the plan. */
class ControlBizServiceTest {

    private static ControlExcuteServiceLogParamDTO param(long billId, long subjectId, int amount) {
        // The bill number is "FKSQ-" plus the id, so 20301 gives FKSQ-20301. The subject is passed
        // as the value of dimension 173, while the other three dimension values are fixed.
        BillBizInfo bill = new BillBizInfo();
        bill.setBillId(billId);
        bill.setBillNo("FKSQ-" + billId);
        bill.setEntityType("ap_payapply");
        ControlExcuteServiceLogParamDTO dto = new ControlExcuteServiceLogParamDTO();
        dto.setBillBizInfo(bill);
        dto.setSystemId(100L);
        dto.setReportTypeId(110L);
        dto.setReportPeriodId(191L);
        dto.addDimVal(170L, 180L);
        dto.addDimVal(172L, 191L);
        dto.addDimVal(173L, subjectId);
        dto.addDimVal(171L, 160L);
        dto.setAmount(new BigDecimal(amount));
        return dto;
    }

    private static BalanceResult queryBalance(Map<String, BalanceResultInfo.DimensionAndDetailType> config, ControlExcuteServiceLogParamDTO... params) {
        ControlContext context = new ControlContext();
        context.setPlanExecuteOpType(PlanExecuteOpType.PRE_OCCUPY_WRITE);
        // The varargs become one list, so all bills are queried in a single call.
        return (BalanceResult) call("controlBizService", "queryBalance", context, Arrays.asList(params), config);
    }

    @Test
    void balanceOfEachPlanRowOnceWithItsControlStrategy() {
        load(EXAMPLE);
        Map<String, BalanceResultInfo.DimensionAndDetailType> config = new HashMap<>();
        config.put("org", new BalanceResultInfo.DimensionAndDetailType(DimensionType.ORG));
        config.put("fundplansubject", new BalanceResultInfo.DimensionAndDetailType(DimensionType.SUBJECTS));
        // Three bills over subjects 216 and 217 give two results, so the two bills on subject 216
        // share one plan-row result.
        BalanceResult result = queryBalance(config, param(20301, 216, 4000), param(20302, 216, 100), param(20303, 217, 100));
        assertTrue(result.isSuccess());
        List<BalanceResultInfo> infos = result.getBalanceResultInfoList();
        assertEquals(2, infos.size());
        BalanceResultInfo purchase = infos.stream().filter(i -> i.getReportDataId() == 20101L).findFirst().get();
        // compareTo is used rather than equals, so a scale difference such as 10000 against
        // 10000.00 still passes.
        assertEquals(0, new BigDecimal(10000).compareTo(purchase.getPlanAmt()));
        assertEquals(0, new BigDecimal(3000).compareTo(purchase.getLockAmt()));
        assertEquals(0, new BigDecimal(2000).compareTo(purchase.getFactAmt()));
        assertEquals(1001L, purchase.getReportId());
        // The org field reports the dimension's name, while the subject field reports the row's
        // value, 216.
        assertEquals("编报主体", purchase.getDimensionNameMap().get("org"));
        assertEquals(216L, purchase.getDimensionValueMap().get("fundplansubject"));
    }

    @Test
    void aCustomEntryHasTheNameAndValueOfTheDimensionItsSequenceMapsTo() {
        load(EXAMPLE, "src/test/resources/control-custom-dims.json");
        Map<String, BalanceResultInfo.DimensionAndDetailType> config = new HashMap<>();
        config.put("customdim2", new BalanceResultInfo.DimensionAndDetailType(DimensionType.CUSTOM));
        ControlExcuteServiceLogParamDTO param = param(20303, 216, 100);
        // Two more dimension values are added for 174 and 175. customdim2 resolves to the 175
        // value, 2750, under the name 渠道.
        param.addDimVal(174L, 2740L);
        param.addDimVal(175L, 2750L);
        BalanceResultInfo info = queryBalance(config, param).getBalanceResultInfoList().get(0);
        assertEquals("渠道", info.getDimensionNameMap().get("customdim2"));
        // A custom dimension's value comes back wrapped in a DimValue, not as a plain id.
        assertEquals(2750L, ((BalanceResultInfo.DimValue) info.getDimensionValueMap().get("customdim2")).getValue());
    }

    @Test
    void aDetailBalanceKeepsOnlyTheDetailFieldsOfTheSubjectsControlBasis() {
        load(EXAMPLE, "src/test/resources/control-detail-basis-counterparty-type.json");
        Map<String, BalanceResultInfo.DimensionAndDetailType> config = new HashMap<>();
        config.put("org", new BalanceResultInfo.DimensionAndDetailType(DimensionType.ORG));
        config.put("counterpartytype", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.CONNTERPARTY_TYPE));
        config.put("counterpartyname", new BalanceResultInfo.DimensionAndDetailType(DetailDimType.COUNTERPARTY_NAME));
        Map<BalanceResultInfo.DimensionAndDetailType, Object> values = new HashMap<>();
        values.put(new BalanceResultInfo.DimensionAndDetailType(DimensionType.PERIOD), 191L);
        QueryDetailParam param = new QueryDetailParam();
        param.setReportId(30101L);
        param.setReportDataIds(Collections.singletonList(30111L));
        param.setDimensionValMap(values);
        param.setConfigMap(config);
        // Queries row 30111 of report 30101, with the period given as 191 through the value map.
        BalanceResult result = (BalanceResult) call("controlBizService", "queryBalanceDetail", param);
        assertEquals(1, result.getBalanceResultInfoList().size());
        // Of the three configured fields, only org and counterpartytype appear in the name map.
        // counterpartyname is left out under the loaded case data.
        assertEquals(new TreeSet<>(Arrays.asList("counterpartytype", "org")),
                new TreeSet<>(result.getBalanceResultInfoList().get(0).getDimensionNameMap().keySet()));
    }

    @Test
    void controlledReportTypeWithoutEnabledStrategyFails() {
        load(EXAMPLE);
        DynamicObject strategy = BusinessDataServiceHelper.loadSingle(20201L, "fpm_controlstrategy");
        // Disabling strategy 20201 and saving it leaves the report type with no enabled strategy.
        strategy.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{strategy});
        // An empty config is enough here, because only the failure and its message are checked.
        BalanceResult result = queryBalance(new HashMap<>(), param(20301, 216, 4000));
        assertFalse(result.isSuccess());
        // The message names the system, the org and the report type that lack a valid strategy.
        assertEquals("体系“集团资金计划体系”编报主体“集团总部”编报类型“月度计划”没有有效的控制策略。", result.getErrMsg());
    }
}
