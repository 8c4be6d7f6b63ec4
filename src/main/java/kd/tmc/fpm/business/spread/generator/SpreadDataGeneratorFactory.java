package kd.tmc.fpm.business.spread.generator;

import kd.tmc.fpm.business.spread.generator.report.IReportSpreadDataGenerator;
import kd.tmc.fpm.business.spread.generator.report.ReportSpreadDataGenerator;

/**
 * 表格生成器工厂
 */
public class SpreadDataGeneratorFactory {

    private SpreadDataGeneratorFactory() {
    }

    public static IReportSpreadDataGenerator createReportDataGenerator() {
        return new ReportSpreadDataGenerator();
    }
}
