/*
 * Describes one balance detail query: the report id, a single report data id and/or a list of ids,
 * the business system id, balance dimension values keyed by DimensionAndDetailType, and a map from
 * system-specific field names to those keys. An instance can come from the no-argument constructor
 * plus setters, from either constructor, or from the static builder, which always goes through the
 * six-argument constructor.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo;

/**
 * 余额查询明细方案
 *
 */
public class QueryDetailParam {

  /** 报表id*/
  private Long reportId;

  /** 报表数据id*/
  private Object reportDataId;

  /** 报表数据id List*/
  private List<Long> reportDataIds;

  /** 业务系统id */
  private Object systemId;

  /** 余额维度值 key: 维度和明细类型, value: 维度值 */
  private Map<BalanceResultInfo.DimensionAndDetailType, Object> dimensionValMap;

  /** <区分不同业务系统单据类型中维度字段名,DimensionAndDetailType> */
  private Map<String, BalanceResultInfo.DimensionAndDetailType> configMap;

  /**
   * Leaves every field null so setters can fill only what a query needs.
   */
  public QueryDetailParam() {
  }

  /**
   * reportDataId and systemId are typed Object, so any id representation is accepted and readers
   * must cast.
   */
  public Object getReportDataId() {
    return reportDataId;
  }

  public void setReportDataId(Object reportDataId) {
    this.reportDataId = reportDataId;
  }

  public Object getSystemId() {
    return systemId;
  }

  public void setSystemId(Object systemId) {
    this.systemId = systemId;
  }

  public Long getReportId() {
    return reportId;
  }

  public void setReportId(Long reportId) {
    this.reportId = reportId;
  }

  public Map<BalanceResultInfo.DimensionAndDetailType, Object> getDimensionValMap() {
    return dimensionValMap;
  }

  public void setDimensionValMap(
      Map<BalanceResultInfo.DimensionAndDetailType, Object> dimensionValMap) {
    this.dimensionValMap = dimensionValMap;
  }

  public Map<String, BalanceResultInfo.DimensionAndDetailType> getConfigMap() {
    return configMap;
  }

  public void setConfigMap(Map<String, BalanceResultInfo.DimensionAndDetailType> configMap) {
    this.configMap = configMap;
  }

  public List<Long> getReportDataIds() {
    return reportDataIds;
  }

  public void setReportDataIds(List<Long> reportDataIds) {
    this.reportDataIds = reportDataIds;
  }

  /**
   * Leaves reportDataIds null. Use the six-argument form or the builder when a list of ids is
   * needed.
   */
  public QueryDetailParam(Long reportId, Object reportDataId,
                          Object systemId,
                          Map<BalanceResultInfo.DimensionAndDetailType, Object> dimensionValMap, Map<String, BalanceResultInfo.DimensionAndDetailType> configMap) {
    this.reportId = reportId;
    this.reportDataId = reportDataId;
    this.systemId = systemId;
    this.dimensionValMap = dimensionValMap;
    this.configMap = configMap;
  }

  public QueryDetailParam(Long reportId, List<Long> reportDataIds, Object reportDataId, Object systemId,
                          Map<BalanceResultInfo.DimensionAndDetailType, Object> dimensionValMap, Map<String, BalanceResultInfo.DimensionAndDetailType> configMap) {
    // Delegates the five shared fields first and then adds the list, so both constructors fill the
    // common fields the same way.
    this(reportId, reportDataId, systemId, dimensionValMap, configMap);
    this.reportDataIds = reportDataIds;
  }

  @Override
  public String toString() {
    // Joins each field through its own toString, so null fields print as null and large maps
    // produce long output.
    return "QueryDetailParam{" +
            "reportId=" + reportId +
            ", reportDataId=" + reportDataId +
            ", reportDataIds=" + reportDataIds +
            ", systemId=" + systemId +
            ", dimensionValMap=" + dimensionValMap +
            ", configMap=" + configMap +
            '}';
  }

  /**
   * Each call returns a new, empty builder, so builders are never shared between callers.
   */
  public static QueryDetailParamBuilder builder() {
    return new QueryDetailParamBuilder();
  }

  /**
   * Mutable builder whose setters each return this for chaining. build may be called more than
   * once, and every call gives a new instance that shares the same list and map references.
   */
  public static class QueryDetailParamBuilder {
    private Long reportId;
    private List<Long> reportDataIds;
    private Object reportDataId;
    private Object systemId;
    private Map<BalanceResultInfo.DimensionAndDetailType, Object> dimensionValMap;
    private Map<String, BalanceResultInfo.DimensionAndDetailType> configMap;

    public QueryDetailParamBuilder reportId(Long reportId) {
      this.reportId = reportId;
      return this;
    }

    public QueryDetailParamBuilder reportDataIds(List<Long> reportDataIds) {
      this.reportDataIds = reportDataIds;
      return this;
    }

    public QueryDetailParamBuilder reportDataId(Object reportDataId) {
      this.reportDataId = reportDataId;
      return this;
    }

    public QueryDetailParamBuilder systemId(Object systemId) {
      this.systemId = systemId;
      return this;
    }

    public QueryDetailParamBuilder dimensionValMap(Map<BalanceResultInfo.DimensionAndDetailType, Object> dimensionValMap) {
      this.dimensionValMap = dimensionValMap;
      return this;
    }


    public QueryDetailParamBuilder configMap(Map<String, BalanceResultInfo.DimensionAndDetailType> configMap) {
      this.configMap = configMap;
      return this;
    }

    /**
     * Fields never set stay null, and nothing is required. For example,
     * builder().reportId(1L).build() gives reportId 1 with every other field null.
     */
    public QueryDetailParam build() {
      return new QueryDetailParam(reportId, reportDataIds, reportDataId, systemId, dimensionValMap,  configMap);
    }
  }
}
