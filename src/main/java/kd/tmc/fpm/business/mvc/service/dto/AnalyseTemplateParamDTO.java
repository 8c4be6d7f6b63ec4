/*
 * Carries the inputs for analysing a report template: the fund plan system, the template, one
 * preparation period id, a list of query period ids, a currency id, two boolean switches and a
 * cell limit. It holds no logic, and each getter returns whatever its setter stored, with no copy
 * or check.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public class AnalyseTemplateParamDTO implements Serializable {

  /**
   * Fixed serial version for Java serialization, so changing it makes earlier serialized instances
   * unreadable. The non-transient FundPlanSystem and ReportTemplate fields must also be
   * serializable at runtime.
   */
  private static final long serialVersionUID = -7251104494940813222L;

  /** 资金计划系统 */
  private FundPlanSystem system;

  /** 报表模板 */
  private ReportTemplate template;

  /** 编制周期 */
  private Long reportPeriodId;

  /** 查询期间 */
  private List<Long> periodId;

  /** 币别 */
  private Long reportCurrencyId;

  /** 是否包含明细报表类型 */
  private boolean containDetailReportType;

  /** 是否显示币别单元格 */
  private boolean displayCurrency;

  /** 单元格最大数量 */
  private Integer maxCellSize;

  public FundPlanSystem getSystem() {
    return system;
  }

  public void setSystem(FundPlanSystem system) {
    this.system = system;
  }

  public ReportTemplate getTemplate() {
    return template;
  }

  public void setTemplate(ReportTemplate template) {
    this.template = template;
  }

  /**
   * Both switches are primitive booleans, so they stay false until a setter is called.
   */
  public boolean isContainDetailReportType() {
    return containDetailReportType;
  }

  public void setContainDetailReportType(boolean containDetailReportType) {
    this.containDetailReportType = containDetailReportType;
  }

  public boolean isDisplayCurrency() {
    return displayCurrency;
  }

  public void setDisplayCurrency(boolean displayCurrency) {
    this.displayCurrency = displayCurrency;
  }

  /**
   * This is a boxed Integer and is null if never set, so unboxing it into an int would throw.
   */
  public Integer getMaxCellSize() {
    return maxCellSize;
  }

  public void setMaxCellSize(Integer maxCellSize) {
    this.maxCellSize = maxCellSize;
  }

  public Long getReportPeriodId() {
    return reportPeriodId;
  }

  public void setReportPeriodId(Long reportPeriodId) {
    this.reportPeriodId = reportPeriodId;
  }

  /**
   * getReportPeriodId returns one period, while this returns the whole query period list as
   * stored, or null if unset. Changes made through the returned list reach this object.
   */
  public List<Long> getPeriodId() {
    return periodId;
  }

  public void setPeriodId(List<Long> periodId) {
    this.periodId = periodId;
  }

  public Long getReportCurrencyId() {
    return reportCurrencyId;
  }

  public void setReportCurrencyId(Long reportCurrencyId) {
    this.reportCurrencyId = reportCurrencyId;
  }
}
