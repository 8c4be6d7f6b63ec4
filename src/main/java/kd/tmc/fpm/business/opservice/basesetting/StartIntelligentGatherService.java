/*
 * Runs intelligent gathering for each selected bill. For each bill it works out which gather
 * schemes to use, reads whether the bill asks for full gathering and which organizations are in
 * range, and passes all of this to FpmCollectService with a ManualCollectStrategy inside a
 * separately named thread pool task. A scheme id given to the constructor is used for every bill.
 * When that id is empty, the enabled fpm_smartcollect schemes whose source bill matches the bill's
 * source bill number are looked up instead.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.service.gather.FpmCollectService;
import kd.tmc.fpm.business.service.ie.gather.service.gather.impl.ManualCollectStrategy;

/**
 * @Description 启动智能归集任务
 * 对已启用的智能归集方案执行归集
 */
public class StartIntelligentGatherService extends AbstractTmcBizOppService {

    private static final String HEAD_SOURCEBILL = "sourcebill";
    private static final String HEAD_ORGRANGE = "orgrange";
    private static final String COLLECT_TYPE = "collecttype";
    private static final int COLLECT_TYPE_ENTIRE = 2;
    /**
     * This is fixed for the life of the service. If it is empty, schemes are looked up per bill;
     * otherwise it is parsed with Long.valueOf and used as the only scheme.
     */
    private String schemeId = null;

    public StartIntelligentGatherService(String schemeId) {
        this.schemeId = schemeId;
    }

    @Override
    public List<String> getSelector() {
        List<String> seletor = super.getSelector();
        seletor.add(HEAD_SOURCEBILL);
        seletor.add(HEAD_ORGRANGE);
        seletor.add(COLLECT_TYPE);
        return seletor;
    }


    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
        for (DynamicObject dataEntity : dataEntitys) {

            // 1.查出源单所属的已启用智能归集方案
            String sourceBill = dataEntity.getDynamicObject(HEAD_SOURCEBILL).getString("number");
            Set<Long> schemeIds = new HashSet<>(1);
            if (EmptyUtil.isEmpty(schemeId)) {
                QFilter filter = new QFilter("enable", "=", "1");
                filter.and(new QFilter(HEAD_SOURCEBILL, "=", sourceBill));
                // Only id is read from the loaded schemes. If no enabled scheme matches, the set
                // stays empty and gathering is still started with an empty scheme list.
                DynamicObject[] smartCollectPlans = TmcDataServiceHelper.load("fpm_smartcollect", String.format("%s,%s", "name", "id"), new QFilter[]{filter});
                Set<Long> ids = Arrays.stream(smartCollectPlans).filter(Objects::nonNull).map(smartColPlan -> smartColPlan.getLong("id"))
                        .collect(Collectors.toSet());
                schemeIds.addAll(ids);
            } else {
                schemeIds.add(Long.valueOf(schemeId));
            }


            // 2.是否全量归集
            boolean entireCollect = dataEntity.getInt(COLLECT_TYPE) == COLLECT_TYPE_ENTIRE;

            // 3.归集范围
            DynamicObjectCollection orgDys = dataEntity.getDynamicObjectCollection(HEAD_ORGRANGE);
            // Each orgrange row holds its organization under fbasedataid. The set drops null rows
            // and repeated organizations.
            Set<Long> orgs = orgDys.stream().filter(Objects::nonNull).map(o -> o.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());

            // Each bill gets its own task named by getThreadName. The lambda captures this bill's
            // scheme ids, organization set and full-gather flag.
            ThreadPools.executeOnce(getThreadName(sourceBill),
                    () -> {
                        // The scheme set is copied into a new list because FpmCollectService takes
                        // a list. The scheme order follows the set's iteration order.
                        FpmCollectService service = new FpmCollectService(new ArrayList<>(schemeIds), new ManualCollectStrategy(orgs));
                        service.collect(entireCollect);
                    }
            );
        }
    }

    /**
     * Builds the task name from the source bill number, then a fixed text, then the current time
     * to the second in yyyyMMddHHmmss form. Two runs for the same bill within one second therefore
     * get the same name.
     */
    private String getThreadName(String sourceBill) {
        return String.format("%s-bill-intelligent-gather-%s", sourceBill,
                DateUtils.formatDate(new Date(), "yyyyMMddHHmmss"));
    }
}
