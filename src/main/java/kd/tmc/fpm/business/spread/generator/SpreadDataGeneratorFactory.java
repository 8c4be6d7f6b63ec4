/*
 * Factory of the spreadsheet generator of report pages; the report data managers use it to turn a
 * page's calculation model into a spreadsheet.
 */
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
