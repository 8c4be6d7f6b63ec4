/*
 * Turns one stored report row into the dimension values and amounts shown in a control prompt.
 * Callers fill a BalanceResultInfoBuilder with the row, a map from field name to dimension type,
 * the fund plan system and a map from sequence to custom dimension id, then call build. build
 * hands the builder to the instance's build(builder) method. That method walks the configured
 * fields and reads each value from the row. For detail extension fields it swaps base-data ids for
 * display names, and it records each value and its dimension name under the same field name.
 * Subclasses override build(builder) to add their own data on top of this pass.
 */
package kd.tmc.fpm.business.domain.model.query;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * @description 控制维度信息
 */
public class BalanceResultInfo {

    private Long reportDataId; //本次控制数据id

    private Long reportId; // 报告id

    private BigDecimal planAmt;

    private BigDecimal lockAmt;

    private BigDecimal factAmt;

    /**
     * Filled only by build(builder); a key is added here exactly when the same key goes into
     * dimensionNameMap, and build never stores a null value.
     */
    private Map<String, Object> dimensionValueMap = new HashMap<>(16); // 维度数据 key: 维度字段名；  value：维度值

    private Map<String, Object> dimensionNameMap = new HashMap<>(16); // 维度数据 key: 维度字段名；  value：维度的名称

    /**
     * 分隔符 ；
     */
    public final static String SEPARATOR = ";";

    public Map<String, Object> getDimensionNameMap() {
        return dimensionNameMap;
    }

    public void setDimensionNameMap(Map<String, Object> dimensionNameMap) {
        this.dimensionNameMap = dimensionNameMap;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    public BigDecimal getFactAmt() {
        return factAmt;
    }

    public void setFactAmt(BigDecimal factAmt) {
        this.factAmt = factAmt;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Map<String, Object> getDimensionValueMap() {
        return dimensionValueMap;
    }

    public void setDimensionValueMap(Map<String, Object> dimensionValueMap) {
        this.dimensionValueMap = dimensionValueMap;
    }

    /**
     * Leaves out dimensionNameMap, so logged output shows field names with their values but not
     * dimension names.
     */
    @Override
    public String toString() {
        return "BalanceResultInfo{" +
                "reportDataId=" + reportDataId +
                ", reportId=" + reportId +
                ", planAmt=" + planAmt +
                ", lockAmt=" + lockAmt +
                ", factAmt=" + factAmt +
                ", dimensionValueMap=" + dimensionValueMap +
                '}';
    }

    public static BalanceResultInfo.BalanceResultInfoBuilder builder() {
        return new BalanceResultInfoBuilder();
    }

    /**
     * Collects the inputs of one build; the fields are protected so an overriding build(builder)
     * can read them, and BalanceResultMainInfo also reassigns reportData through them.
     */
    public static class BalanceResultInfoBuilder {

        //当前要处理的报告数据
        protected ReportData reportData;

        /**
         * reportDataList, periodControlStrategy and controlStrategyDetail are not read by the base
         * build(builder); only an override such as BalanceResultMainInfo uses them.
         */
        protected List<ReportData> reportDataList;

        protected PeriodControlStrategyType periodControlStrategy;

        protected ControlStrategyDetail controlStrategyDetail;

        protected FundPlanSystem fundPlanSystem;

        // 参数key:维度字段名
        protected Map<String, DimensionAndDetailType> dimensionConfig;

        //自定义维度
        protected Map<Integer, Long> seqCustomDimMap;

        public BalanceResultInfoBuilder reportData(ReportData reportData) {
            this.reportData = reportData;
            return this;
        }

        public BalanceResultInfoBuilder reportDataList(List<ReportData> reportDataList) {
            this.reportDataList = reportDataList;
            return this;
        }

        public BalanceResultInfoBuilder periodControlStrategy(PeriodControlStrategyType periodControlStrategy) {
            this.periodControlStrategy = periodControlStrategy;
            return this;
        }

        public BalanceResultInfoBuilder fundPlanSystem(FundPlanSystem fundPlanSystem) {
            this.fundPlanSystem = fundPlanSystem;
            return this;
        }

        public BalanceResultInfoBuilder controlStrategyDetail(ControlStrategyDetail controlStrategyDetail) {
            this.controlStrategyDetail = controlStrategyDetail;
            return this;
        }

        /**
         * 参数key:维度字段名 ；
         * value：维度类型及明细维度类型
         */
        public BalanceResultInfoBuilder dimensionConfig(Map<String, BalanceResultInfo.DimensionAndDetailType> dimensionConfig) {
            this.dimensionConfig = dimensionConfig;
            return this;
        }

        /**
         * 自定义维度
         */
        public BalanceResultInfoBuilder seqCustomDimMap(Map<Integer, Long> seqCustomDimMap) {
            // Keys are the digit that ends a custom-dimension field name; values are the dimension
            // ids that getCusDimValue looks up in the row.
            this.seqCustomDimMap = seqCustomDimMap;
            return this;
        }

        /**
         * Works on a fresh BalanceResultInfo; to get a subclass result, pass an instance to
         * build(BalanceResultInfo) so that its override of build(builder) runs.
         */
        public BalanceResultInfo build() {

            return new BalanceResultInfo().build(this);
        }

        /**
         * Fills and returns the given instance, dispatching on its runtime class; the dimension
         * maps are not cleared, so building twice into one instance merges both sets of fields.
         */
        public BalanceResultInfo build(BalanceResultInfo balanceResultInfo) {
            return balanceResultInfo.build(this);
        }

    }

    /**
     * Describes what a configured field reads from the row: a dimension type, plus a detail
     * dimension type when the type is DETAILDIM.
     */
    public static class DimensionAndDetailType {

        DimensionType dimensionType;

        DetailDimType detailDimType;


        public DimensionAndDetailType(DimensionType dimensionType) {
            // Leaves detailDimType null, and build passes that null on to the row lookup.
            this(dimensionType, null);
        }

        public DimensionAndDetailType(DetailDimType detailDimType) {
            this(DimensionType.DETAILDIM, detailDimType);
        }

        public DimensionAndDetailType(DimensionType dimensionType, DetailDimType detailDimType) {
            this.dimensionType = dimensionType;
            this.detailDimType = detailDimType;
        }

        public DimensionType getDimensionType() {
            return dimensionType;
        }

        public DetailDimType getDetailDimType() {
            return detailDimType;
        }

        @Override
        public String toString() {
            return "DimensionAndDetailType{" +
                    "dimensionType=" + dimensionType +
                    ", detailDimType=" + detailDimType +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            DimensionAndDetailType that = (DimensionAndDetailType) o;
            // Enum fields compare by identity, so two configs are equal exactly when both types
            // match, nulls included; hashCode uses the same pair.
            return dimensionType == that.dimensionType && detailDimType == that.detailDimType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(dimensionType, detailDimType);
        }


    }


    /**
     * @description 根据配置，将数据库记录的报告维度数据转换成控制提示的维度数据
     */
    public BalanceResultInfo build(BalanceResultInfoBuilder balanceResultInfoBuilder) {


        // 维度数据转换成value (map<字段名,维度值>)
        if (Objects.nonNull(balanceResultInfoBuilder.dimensionConfig) && Objects.nonNull(balanceResultInfoBuilder.reportData)) {

            // key: 字段名； value:维度
            Iterator<Map.Entry<String, BalanceResultInfo.DimensionAndDetailType>> iterator = balanceResultInfoBuilder.dimensionConfig.entrySet().iterator();
            // For each entry, fundPlanSystem must be set and must return a Dimension for the
            // entry's detail or main type, because its member type and name are read directly. Entries
            // whose value resolves to null leave no key in either map.
            while (iterator.hasNext()) {
                Map.Entry<String, BalanceResultInfo.DimensionAndDetailType> entry = iterator.next();
                String fieldName = entry.getKey();
                BalanceResultInfo.DimensionAndDetailType dimensionAndDetailType = entry.getValue();

                DimensionType dimensionType = dimensionAndDetailType.getDimensionType();
                Object dimVal;
                // Custom dimensions are resolved through seqCustomDimMap and come back wrapped as
                // DimValue when the system knows the dimension; a null result skips the field.
                if (dimensionType.isCustomDim()) {
                    // 自定义维度
                    dimVal = getCusDimValue(balanceResultInfoBuilder, fieldName);
                    if (dimVal == null) {
                        continue;
                    }
                } else {
                    // All other types read the row value by dimension type and detail type; a null
                    // value here is dropped further down.
                    dimVal = balanceResultInfoBuilder.reportData.getDimValByDimType(dimensionType, dimensionAndDetailType.getDetailDimType());
                }

                // 从数据的维度值得到维度的名称；自定义维度取字段序号对应的维度，与取值相同
                Dimension dimension = dimensionType.isDetailDim()
                        ? balanceResultInfoBuilder.fundPlanSystem.getDetailDimensionByDetailType(dimensionAndDetailType.getDetailDimType())
                        : dimensionType.isCustomDim()
                        ? balanceResultInfoBuilder.fundPlanSystem.getMainDimensionByDimensionId(
                                balanceResultInfoBuilder.seqCustomDimMap.get(Integer.parseInt(fieldName.substring(fieldName.length() - 1))))
                        : balanceResultInfoBuilder.fundPlanSystem.getMainDimensionByDimType(dimensionType);

                //  主数据维度值需要当做文本维度显示
                if (fieldName.startsWith("detail_detailext") && dimension.getMemberType() == MemberType.BASE_DATA) {
                    // 维度值是空的
                    if (EmptyUtil.isEmpty(dimVal)) {
                        continue;
                    }
                    // For fields starting with detail_detailext whose dimension holds base data,
                    // the stored value is taken as a record id, and the entity metadata supplies
                    // its name property.
                    String baseDataType = dimension.getBaseDataType();
                    BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(baseDataType);

                    String nameProperty = basedataEntityType.getNameProperty();

                    // Loads only the name property of that record and replaces the id with its
                    // text, so the prompt shows a name rather than an id.
                    DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(dimVal, baseDataType, nameProperty);
                    dimVal = dynamicObject.getString(nameProperty);
                }


                if (Objects.isNull(dimVal)) {
                    continue;
                }
                // Both maps get the same key in the same pass, which keeps their key sets in step.
                dimensionValueMap.put(fieldName, dimVal);
                dimensionNameMap.put(fieldName, dimension.getName());
            }
        }

        // Runs even without dimensionConfig, so ids and amounts are set whenever a row is given;
        // the row's actual amount becomes factAmt.
        if (Objects.nonNull(balanceResultInfoBuilder.reportData)) {
            this.reportDataId = balanceResultInfoBuilder.reportData.getId();
            this.reportId = balanceResultInfoBuilder.reportData.getReportId();
            this.planAmt = balanceResultInfoBuilder.reportData.getPlanAmt();
            this.lockAmt = balanceResultInfoBuilder.reportData.getLockAmt();
            this.factAmt = balanceResultInfoBuilder.reportData.getActAmt();
        }
        return this;
    }

    private Object getCusDimValue(BalanceResultInfo.BalanceResultInfoBuilder balanceResultInfoBuilder, String fieldName) {
        try {
            // Only the last character of the field name is parsed as the sequence. For example, a
            // name ending in 3 looks up key 3, and a non-digit ending throws
            // NumberFormatException, which is caught below as no value.
            int seq = Integer.parseInt(fieldName.substring(fieldName.length() - 1));
            Long customDimId = balanceResultInfoBuilder.seqCustomDimMap.get(seq);
            // An unmapped sequence, an empty id or an empty row value all return null, which makes
            // build skip the field.
            if (EmptyUtil.isEmpty(customDimId)) {
                return null;
            }
            Object dimVal = balanceResultInfoBuilder.reportData.getDimValByDimensionId(customDimId);
            if (EmptyUtil.isEmpty(dimVal)) {
                return null;
            }
            // Finds the custom dimension by id among all of the system's dimensions; if it is
            // absent, the raw value is returned unwrapped.
            Optional<Dimension> first = balanceResultInfoBuilder.fundPlanSystem.getDimList().stream().filter(td -> Objects.equals(td.getId(), customDimId)).findFirst();
            if (first.isPresent()) {
                dimVal = new DimValue(first.get().getName(), dimVal);
            }
            return dimVal;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Pairs a custom dimension's display name with the raw value read from the row, so an entry in
     * the value map carries its own label.
     */
    public static class DimValue {
        // 维度名称
        private String name;

        private Object value;

        public DimValue(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
