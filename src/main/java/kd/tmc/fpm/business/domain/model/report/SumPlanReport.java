/*
 * A summary plan report: a Report plus one SunReportSumRecord per lower report, saying whether that
 * report is summed into it (SUMMED, "1") or was taken out again (CANCELED, "0"). Recalculating a
 * summary plan takes the lower reports marked SUMMED out and sums them in again.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 汇总编制表：在报表之上记录各下级报表的汇总情况
 */
public class SumPlanReport extends Report {
    private static final long serialVersionUID = 1L;

    private List<SunReportSumRecord> sunReportSumRecordList = new ArrayList<>(8);

    /**
     * 下级报表的汇总状态：已汇总到本表、已从本表撤销汇总
     */
    public enum SumStatus {
        SUMMED("1"),
        CANCELED("0");

        private final String number;

        SumStatus(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }

    /**
     * 下级报表汇总记录
     */
    public static class SunReportSumRecord implements Serializable {
        private static final long serialVersionUID = 1L;

        private Long id;
        private Long sunReportId;
        private SumStatus sumStatus;

        public SunReportSumRecord() {
        }

        public SunReportSumRecord(Long sunReportId, SumStatus sumStatus) {
            this.sunReportId = sunReportId;
            this.sumStatus = sumStatus;
        }

        @Override
        public String toString() {
            return "SunReportSumRecord{sunReportId=" + sunReportId + ", sumStatus=" + sumStatus + "}";
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getSunReportId() {
            return sunReportId;
        }

        public void setSunReportId(Long sunReportId) {
            this.sunReportId = sunReportId;
        }

        public SumStatus getSumStatus() {
            return sumStatus;
        }

        public void setSumStatus(SumStatus sumStatus) {
            this.sumStatus = sumStatus;
        }
    }

    public List<SunReportSumRecord> getSunReportSumRecordList() {
        return sunReportSumRecordList;
    }

    public void setSunReportSumRecordList(List<SunReportSumRecord> sunReportSumRecordList) {
        this.sunReportSumRecordList = sunReportSumRecordList;
    }
}

