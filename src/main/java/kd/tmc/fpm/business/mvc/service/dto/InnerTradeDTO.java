/*
 * Extends InnerTrade with one extra reference, the report data query result for that trade, stored
 * and returned as set.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.model.innertrade.InnerTrade;

public class InnerTradeDTO extends InnerTrade {

  /** 对应报表数据 */
  private ReportDataQueryResult reportData;

  public ReportDataQueryResult getReportData() {
    return reportData;
  }

  public void setReportData(ReportDataQueryResult reportData) {
    this.reportData = reportData;
  }
}
