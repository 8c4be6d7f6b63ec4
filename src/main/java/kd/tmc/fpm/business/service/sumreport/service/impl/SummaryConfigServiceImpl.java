/*
 * Loads summary configurations from fpm_summaryconfig (and saved snapshots of them from
 * fpm_summaryconfigsnp, which has the same fields): the system, the enable flag, the report types
 * the config applies to (sumreporttype; none means all) and the org tree (treeentryentity:
 * sum_reportorg, an org member, and sum_issumaudit). A config node's parent and level are its org
 * member's, its children the configured orgs below it; every node carries the id of the config
 * or snapshot it belongs to.
 */
package kd.tmc.fpm.business.service.sumreport.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;

public class SummaryConfigServiceImpl implements ISummaryConfigService {

    public static final String CONFIG_ENTITY = "fpm_summaryconfig";

    public static final String SNAPSHOT_ENTITY = "fpm_summaryconfigsnp";

    /**
     * The same field list is used for both the live config and the snapshot entity, so both must
     * have these fields.
     */
    private static final String SELECT_FIELDS = String.join(",", "id", "number", "name", "bodysys", "enable",
            "sumreporttype", "treeentryentity.sum_reportorg", "treeentryentity.sum_issumaudit");

    @Override
    public SumPlanParamConfig getSummaryParamConfig(Report report) {
        // A null report gives null without running any query.
        return report == null ? null : getSummaryParamConfig(report.getId());
    }

    @Override
    public SumPlanParamConfig getSummaryParamConfig(Long reportId) {
        DynamicObject report = QueryServiceHelper.queryOne("fpm_report", "id,bodysys.id,reportperiod.reporttype.id,summaryconfigsnp",
                new QFilter[]{new QFilter("id", "=", reportId)});
        if (report == null) {
            return null;
        }
        // A value of 0 means the report has no config snapshot.
        long snapshotId = report.getLong("summaryconfigsnp");
        if (snapshotId != 0L) {
            // The snapshot is looked up by id alone, so it is used even when its enable flag is
            // off; if it is missing, the live enabled config is used instead.
            List<SumPlanParamConfig> snapshots = loadConfigs(SNAPSHOT_ENTITY, new QFilter[]{new QFilter("id", "=", snapshotId)});
            if (!snapshots.isEmpty()) {
                return snapshots.get(0);
            }
        }
        long systemId = report.getLong("bodysys.id");
        long reportTypeId = report.getLong("reportperiod.reporttype.id");
        // The query already keeps only configs of this system that name this report type or name
        // none; selectConfig then chooses among them.
        List<SumPlanParamConfig> configs = loadEnableSumConfigBySystems(Collections.singleton(systemId),
                Collections.singleton(reportTypeId));
        // Example: configs [B with no types, A with types {5}] and report type 5 give A, even
        // though B comes first; report type 7 gives B.
        return selectConfig(configs, systemId, reportTypeId);
    }

    @Override
    public List<SumPlanParamConfigInfo> loadConfigInfoByIdList(List<Long> snapshotIds) {
        // Null or empty input gives an empty list without querying.
        if (EmptyUtil.isEmpty(snapshotIds)) {
            return new ArrayList<>(0);
        }
        // Nodes of all the snapshots are returned in one flat list, in snapshot id order. Each
        // node's id is its snapshot id, so callers can only tell the snapshots apart through
        // getId.
        return loadConfigs(SNAPSHOT_ENTITY, new QFilter[]{new QFilter("id", "in", snapshotIds)}).stream()
                .map(SumPlanParamConfig::getConfigInfoList).flatMap(Collection::stream).collect(Collectors.toList());
    }

    @Override
    public List<SumPlanParamConfig> loadEnableSumConfigBySystems(Set<Long> systemIds, Set<Long> reportTypeIds) {
        if (EmptyUtil.isEmpty(systemIds)) {
            return new ArrayList<>(0);
        }
        // The enable flag is compared with the string "1".
        return loadConfigs(CONFIG_ENTITY, new QFilter[]{new QFilter("bodysys", "in", systemIds), new QFilter("enable", "=", "1")})
                .stream()
                .filter(config -> EmptyUtil.isEmpty(reportTypeIds) || config.getReportPeriodTypeIdS().isEmpty()
                        || config.getReportPeriodTypeIdS().stream().anyMatch(reportTypeIds::contains))
                .collect(Collectors.toList());
    }

    /**
     * 从配置中选出体系下适用于编报类型的配置：指定了该编报类型的优先，其次为未指定编报类型的
     */
    public static SumPlanParamConfig selectConfig(List<SumPlanParamConfig> configs, Long systemId, Long reportTypeId) {
        // Configs of other systems are skipped. A config naming the report type returns at once,
        // even when a general config was seen earlier; with neither, the result is null.
        SumPlanParamConfig general = null;
        for (SumPlanParamConfig config : configs) {
            if (!Objects.equals(config.getSystemId(), systemId)) {
                continue;
            }
            if (config.getReportPeriodTypeIdS().contains(reportTypeId)) {
                return config;
            }
            // Only the first general config in list order is kept; with loadConfigs that is the
            // lowest id.
            if (general == null && config.getReportPeriodTypeIdS().isEmpty()) {
                general = config;
            }
        }
        return general;
    }

    private List<SumPlanParamConfig> loadConfigs(String entity, QFilter[] filters) {
        // Results are ordered by id, and every caller's notion of which config comes first depends
        // on this order.
        DynamicObject[] configDys = BusinessDataServiceHelper.load(entity, SELECT_FIELDS, filters, "id");
        List<SumPlanParamConfig> configs = new ArrayList<>(configDys.length);
        for (DynamicObject configDy : configDys) {
            configs.add(convert(configDy));
        }
        return configs;
    }

    private SumPlanParamConfig convert(DynamicObject configDy) {
        SumPlanParamConfig config = new SumPlanParamConfig();
        Long configId = configDy.getLong("id");
        config.setId(configId);
        config.setNumber(configDy.getString("number"));
        config.setName(configDy.getString("name"));
        DynamicObject system = configDy.getDynamicObject("bodysys");
        // A config without a system gets a null system id, which selectConfig never matches to a
        // non-null system id.
        config.setSystemId(system == null ? null : toLong(system.getPkValue()));
        config.setEnable(configDy.getBoolean("enable"));
        List<Long> reportTypeIds = new ArrayList<>(4);
        DynamicObjectCollection reportTypes = configDy.getDynamicObjectCollection("sumreporttype");
        if (reportTypes != null) {
            for (DynamicObject row : reportTypes) {
                // sumreporttype is a multi-select basedata collection: each row holds the report
                // type in fbasedataid, and rows with an empty reference are skipped.
                DynamicObject reportType = row.getDynamicObject("fbasedataid");
                if (reportType != null) {
                    reportTypeIds.add(toLong(reportType.getPkValue()));
                }
            }
        }
        // An empty list marks the config as applying to every report type, both in the
        // enabled-config filter and in selectConfig.
        config.setReportPeriodTypeIdS(reportTypeIds);
        // The map is keyed by org member and keeps entry order, so the node list follows the order
        // of the tree entries.
        Map<Long, SumPlanParamConfigInfo> infoMap = new LinkedHashMap<>(16);
        for (DynamicObject entry : configDy.getDynamicObjectCollection("treeentryentity")) {
            DynamicObject org = entry.getDynamicObject("sum_reportorg");
            if (org == null) {
                continue;
            }
            SumPlanParamConfigInfo info = new SumPlanParamConfigInfo();
            // The node id is the owning config's or snapshot's id, not the entry row's id, so
            // every node of one config shares it.
            info.setId(configId);
            info.setOrgMemberId(toLong(org.getPkValue()));
            // Parent and level come from the org member itself, so the tree follows the member
            // hierarchy rather than the entry rows.
            DynamicObject parent = org.getDynamicObject("parent");
            info.setParentId(parent == null ? null : toLong(parent.getPkValue()));
            info.setLevel(org.getInt("level"));
            info.setSumAuditNode(entry.getBoolean("sum_issumaudit"));
            // If an org member appears twice, the first entry wins, including its sum_issumaudit
            // flag.
            infoMap.putIfAbsent(info.getOrgMemberId(), info);
        }
        // Children are linked only after every node exists, so a parent listed after its child is
        // still found. Only a direct parent counts: if B is not configured, C under B is not
        // attached to A above B.
        for (SumPlanParamConfigInfo info : infoMap.values()) {
            SumPlanParamConfigInfo parent = info.getParentId() == null ? null : infoMap.get(info.getParentId());
            if (parent != null) {
                parent.getChildren().add(info);
            }
        }
        // The list holds every node flat, roots and descendants alike; the tree is reachable only
        // through the children lists.
        config.setConfigInfoList(new ArrayList<>(infoMap.values()));
        return config;
    }

    private static Long toLong(Object pk) {
        // Keys go through their string form, so a non-numeric key throws NumberFormatException.
        return pk == null ? null : Long.valueOf(String.valueOf(pk));
    }
}
