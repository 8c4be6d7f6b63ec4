/*
 * Reads inner-trade pool records through the inner-trade service called by name: the other-side
 * query for one system, period and org, the same query filtered by match status, and the lookup of
 * every record in a batch after a submit has matched the pool. Records are reduced to sorted
 * strings so that the assertions do not depend on the order of the results.
 */
package kd.tmc.fpm.business.service.innertrade.impl;

import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.JobTestSupport.EXAMPLE;
import static standin.JobTestSupport.call;
import static standin.JobTestSupport.load;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.mvc.service.dto.InnerTradeDTO;
import kd.tmc.fpm.business.mvc.service.dto.InnerTradeQueryDTO;
import kd.tmc.fpm.common.enums.InnerTradeMatchStsEnum;

/** The inner-trade pool records, read through the pool service called by name. */
class InnerTradeServiceImplTest {

    private static final String SERVICE = "innerTradeService";

    @Test
    void poolRecordsComeWithTheirReportDataAndBatchPartners() {
        load(EXAMPLE);
        InnerTradeQueryDTO query = new InnerTradeQueryDTO();
        query.setSystemId(100L);
        query.setReportPeriodIds(singletonList(191L));
        query.setReportOrgIds(singletonList(182L));
        // onlySearchOtherSideData returns the records that name org 182 as their counterparty, and
        // queryDetail is set because describe reads each record's report data.
        query.setOnlySearchOtherSideData(true);
        query.setQueryDetail(true);
        // East's records name South as their counterparty
        assertEquals("[30201 30111 100 3, 30202 30112 80 3]", describe(records("queryInternalTradeData", query)));
        // Filtering to MATCHED empties the result, because the records found above carry status 3,
        // not MATCHED.
        query.setMatchStsEnums(singletonList(InnerTradeMatchStsEnum.MATCHED));
        assertEquals("[]", describe(records("queryInternalTradeData", query)));

        // Submitting report 30102 matches the pool, after which South's row 30121 shares a batch
        // with East's row 30111.
        call("reportInnerTradeCheckService", "generateInnerTradePoolData", singletonList(30102L));
        List<InnerTradeDTO> batch = records("querySameBatchAllInnerTradeData", 100L, 191L, singletonList(30111L));
        assertEquals("[181 30111 100, 182 30121 100]", batch.stream().map(t -> t.getReportOrgId() + " " + t.getReportDataId() + " "
                + t.getReportData().getPlanAmt().stripTrailingZeros().toPlainString()).sorted().collect(Collectors.toList()).toString());
    }

    @SuppressWarnings("unchecked")
    private static List<InnerTradeDTO> records(String method, Object... args) {
        return (List<InnerTradeDTO>) call(SERVICE, method, args);
    }

    /**
     * Builds "id reportDataId planAmt matchNumber" for each record, stripping trailing zeros so
     * that 100.00 prints as 100, and sorts the strings for a stable order.
     */
    private static String describe(List<InnerTradeDTO> records) {
        return records.stream().map(t -> t.getId() + " " + t.getReportDataId() + " " + t.getReportData().getPlanAmt().stripTrailingZeros().toPlainString()
                + " " + t.getMatchStsEnum().getNumber()).sorted().collect(Collectors.toList()).toString();
    }
}
