/*
 * Extends the balance result with data for a group of report rows and the control strategy that
 * applied to them. Its build(builder) takes the first row as the representative when no single row
 * is given, lets the base build fill dimension values from it, then replaces the amounts with sums
 * over all rows and records their ids. It also fills the system id, the amount unit name, and
 * display texts for the period control strategy, the control intensity and the detail control
 * basis dimensions, each only when its input is present.
 */
package kd.tmc.fpm.business.domain.model.query;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.domain.enums.ControlIntensityType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.common.enums.ControlIntensityEnum;
import kd.tmc.fpm.common.enums.PeriodControlStrategyEnum;

public class BalanceResultMainInfo extends BalanceResultInfo {

    /**
     * Ids of every row in reportDataList, in list order; stays null when the list is empty or
     * absent.
     */
    private List<Long> reportDataIds;

    private Long systemId;

    private String periodControlStrategy; // 期间控制策略

    private String controlIntensity; // 控制强度

    private BigDecimal controlCoefficient; // 控制系数

    private String detailControlBasis; // 明细控制依据

    private String amtUnit; // 金额单位

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getPeriodControlStrategy() {
        return periodControlStrategy;
    }

    public void setPeriodControlStrategy(String periodControlStrategy) {
        this.periodControlStrategy = periodControlStrategy;
    }

    public String getControlIntensity() {
        return controlIntensity;
    }

    public void setControlIntensity(String controlIntensity) {
        this.controlIntensity = controlIntensity;
    }

    public BigDecimal getControlCoefficient() {
        return controlCoefficient;
    }

    public void setControlCoefficient(BigDecimal controlCoefficient) {
        this.controlCoefficient = controlCoefficient;
    }

    public String getDetailControlBasis() {
        return detailControlBasis;
    }

    public void setDetailControlBasis(String detailControlBasis) {
        this.detailControlBasis = detailControlBasis;
    }

    public String getAmtUnit() {
        return amtUnit;
    }

    public void setAmtUnit(String amtUnit) {
        this.amtUnit = amtUnit;
    }

    public List<Long> getReportDataIds() {
        return reportDataIds;
    }

    public void setReportDataIds(List<Long> reportDataIds) {
        this.reportDataIds = reportDataIds;
    }

    @Override
    public BalanceResultInfo build(BalanceResultInfoBuilder balanceResultInfoBuilder) {

        // Writes the first row back into the builder, so the caller's builder keeps it after this
        // call; a row set explicitly takes precedence over the list.
        if (Objects.isNull(balanceResultInfoBuilder.reportData) && !CollectionUtils.isEmpty(balanceResultInfoBuilder.reportDataList)) {
            balanceResultInfoBuilder.reportData = balanceResultInfoBuilder.reportDataList.get(0);
        }

        // 对单个数据与维度数据进行处理
        super.build(balanceResultInfoBuilder);
        if (!CollectionUtils.isEmpty(balanceResultInfoBuilder.reportDataList)) {
            this.setReportDataIds(balanceResultInfoBuilder.reportDataList.stream()
                            .map(ReportData::getId)
                    .collect(Collectors.toList()));
            // 金额汇总
            BigDecimal planAmt = BigDecimal.ZERO;
            BigDecimal lockAmt = BigDecimal.ZERO;
            BigDecimal factAmt = BigDecimal.ZERO;
            // The sums overwrite the first row's amounts set by the base build; for example, plan
            // amounts 100 and 50 give 150. Each row must have non-null plan, lock and actual
            // amounts, because BigDecimal.add does not accept null.
            for (ReportData data : balanceResultInfoBuilder.reportDataList) {
                planAmt = planAmt.add(data.getPlanAmt());
                lockAmt = lockAmt.add(data.getLockAmt());
                factAmt = factAmt.add(data.getActAmt());
            }
            this.setPlanAmt(planAmt);
            this.setLockAmt(lockAmt);
            this.setFactAmt(factAmt);
        }

        if (Objects.nonNull(balanceResultInfoBuilder.fundPlanSystem)) {
            this.systemId = balanceResultInfoBuilder.fundPlanSystem.getId();
        }

        // 金额单位获取
        if (Objects.nonNull(balanceResultInfoBuilder.reportData)) {
            // The unit comes from the representative row only, and that row must have an amount
            // unit.
            this.amtUnit = balanceResultInfoBuilder.reportData.getAmountUnit().getName();
        }

        if (Objects.nonNull(balanceResultInfoBuilder.periodControlStrategy)) {
            // Maps the strategy to PeriodControlStrategyEnum by constant name; Enum.valueOf throws
            // IllegalArgumentException when no constant of that name exists.
            this.periodControlStrategy = PeriodControlStrategyEnum.valueOf(balanceResultInfoBuilder.periodControlStrategy.toString()).getName();
        }

        if (Objects.nonNull(balanceResultInfoBuilder.controlStrategyDetail)) {
            this.controlCoefficient = balanceResultInfoBuilder.controlStrategyDetail.getControlCoefficient();
            ControlIntensityType controlIntensityType = balanceResultInfoBuilder.controlStrategyDetail.getControlIntensity();
            if (Objects.nonNull(controlIntensityType)) {
                // The same name-based mapping applies to intensity, and the result is then turned
                // into display text through loadKDString.
                this.controlIntensity = ControlIntensityEnum.valueOf(controlIntensityType.toString()).getName().loadKDString();
            }
            List<ControlStrategyDetail.DetailControlBasis> detailControlBasisList = balanceResultInfoBuilder.controlStrategyDetail.getDetailControlBasisList();
            // When detail control is off, the basis list is emptied, so detailControlBasis becomes
            // an empty string rather than null, provided fundPlanSystem is set.
            detailControlBasisList = balanceResultInfoBuilder.controlStrategyDetail.getDetailControl() ? detailControlBasisList : Collections.emptyList();
            if (Objects.nonNull(balanceResultInfoBuilder.fundPlanSystem)) {
                List<Dimension> detailDimList = balanceResultInfoBuilder.fundPlanSystem.getDetailDimList();
                StringBuilder sb = new StringBuilder();
                // Joins dimension names with SEPARATOR in basis order; for example, a detail
                // dimension A followed by a main dimension B gives A;B.
                for (ControlStrategyDetail.DetailControlBasis controlBasis : detailControlBasisList) {
                    DimensionType dimensionType = controlBasis.getDimensionType();
                    if (dimensionType == DimensionType.DETAILDIM) {
                        // Detail dimensions are matched by id in the system's detail list and are
                        // skipped when not found.
                        Dimension detailField = detailDimList.stream().filter(dimension -> Objects.equals(dimension.getId(), controlBasis.getDimensionId()))
                                .findFirst()
                                .orElse(null);
                        if (Objects.nonNull(detailField)) {
                            if (sb.length() == 0) {
                                sb.append(detailField.getName());
                            } else {
                                sb.append(BalanceResultInfo.SEPARATOR).append(detailField.getName());
                            }
                        }
                    } else {
                        // Other basis types are looked up as main dimensions and must resolve,
                        // since the result's name is read directly.
                        Dimension mainDimensionByDimType = balanceResultInfoBuilder.fundPlanSystem.getMainDimensionByDimensionId(controlBasis.getDimensionId());
                        if (sb.length() == 0) {
                            sb.append(mainDimensionByDimType.getName());
                        } else {
                            sb.append(BalanceResultInfo.SEPARATOR).append(mainDimensionByDimType.getName());
                        }
                    }
                }
                this.detailControlBasis = sb.toString();
            }
        }

        return this;
    }

    @Override
    public String toString() {
        // Prints this class's fields first and then appends the base class's text.
        return "BalanceResultMainInfo{" +
                "systemId=" + systemId +
                ", reportDataIds=" + reportDataIds +
                ", periodControlStrategy='" + periodControlStrategy + '\'' +
                ", controlIntensity='" + controlIntensity + '\'' +
                ", controlCoefficient=" + controlCoefficient +
                ", detailControlBasis='" + detailControlBasis + '\'' +
                ", amtUnit='" + amtUnit + '\'' +
                '}' +
                super.toString();
    }
}
