/*
 * Reads and writes in/out collect rows of the "fpm_inoutcollect" entity. Loading by id queries
 * flat rows with SELECT_FIELDS, groups rows that share a header id, and turns each group into one
 * InoutCollect with InoutCollectPlainObjConverter. Loading by report first resolves primary keys
 * through the entry field entry_relateplanreportid, then reuses the id-based load. Saving converts
 * each model to a DynamicObject and runs the platform "save" operation on the whole batch at once.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.mvc.converter.InoutCollectPlainObjConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IInoutCollectRepository;
import kd.tmc.fpm.common.property.InOutPlanCollectProp;

/**
 * 待收待付归集平台行 仓储实现
 *
 */
public class InoutCollectRepository implements IInoutCollectRepository {


    @Override
    public InoutCollect load(Long id) {
        List<InoutCollect> load = this.load(Collections.singletonList(id));
        // Returns null, not an empty result, when the id matches nothing. A single id yields at
        // most one group, so get(0) is the only element.
        return EmptyUtil.isEmpty(load) ? null : load.get(0);
    }

    @Override
    public List<InoutCollect> load(List<Long> ids) {
        DynamicObjectCollection inoutCollectCollection = QueryServiceHelper.query("fpm_inoutcollect",
                InOutPlanCollectProp.SELECT_FIELDS,
                new QFilter[] {
                    new QFilter("id", "in", ids)
                });
        if (EmptyUtil.isEmpty(inoutCollectCollection)) {
            return new ArrayList<>(0);
        }
        // groupingBy collects into a HashMap, so the result order does not follow the ids
        // argument. For example, rows with ids 5, 5, 7 give two groups and therefore two
        // InoutCollect objects.
        Map<Long, List<DynamicObject>> resultMap = inoutCollectCollection.stream()
            .collect(Collectors.groupingBy(k -> k.getLong("id")));
        List<InoutCollect> result = new ArrayList<>(resultMap.size());
        resultMap.forEach((k, v) -> {
            result.add(InoutCollectPlainObjConverter.convert(v));
        });
        return result;
    }

    @Override
    public void save(List<InoutCollect> inoutCollectList) {
        final List<DynamicObject> objectList = inoutCollectList.stream().map(
            inoutCollect -> ConverterUtils.convert(DynamicObject.class, inoutCollect)
        ).collect(Collectors.toList());
        TmcOperateServiceHelper.execOperate("save", "fpm_inoutcollect",
                objectList.toArray(new DynamicObject[0]), OperateOption.create());
    }

    @Override
    public List<InoutCollect> loadByReportId(Set<Long> reportIds) {
        List<Long> inOutCollectIds = loadPrimaryKeyByReportId(reportIds);
        // Returns early so that load is never called with an empty id list.
        if (EmptyUtil.isEmpty(inOutCollectIds)) {
            return new ArrayList<>(0);
        }
        return this.load(inOutCollectIds);
    }

    @Override
    public List<Long> loadPrimaryKeyByReportId(Set<Long> reportIds) {
        // A collect is selected when any of its entry rows references one of the given report ids.
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("fpm_inoutcollect",
                new QFilter[]{ new QFilter("entryentity.entry_relateplanreportid", "in", reportIds)},
                null, -1);
        if (EmptyUtil.isEmpty(primaryKeys)) {
            return new ArrayList<>(0);
        }
        // Several entry rows of one collect can match, so empty keys are dropped and duplicates
        // removed. Each key is cast to Long.
        return primaryKeys.stream()
            .filter(EmptyUtil::isNoEmpty)
            .map(o -> (Long) o)
            .distinct()
            .collect(Collectors.toList());
    }
}
