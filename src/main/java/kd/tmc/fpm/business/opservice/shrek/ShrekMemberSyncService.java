/*
 * Pushes a changed dimension and its members into the data cube of their fund body system. process
 * reloads the changed members; if their body system is not yet synced, it only triggers the
 * syncsys_mdd operation on it and stops. Otherwise updateMembersStatus loads the first member's
 * dimension, saves SYNC_DONE status stubs for that dimension and every one of its members, and
 * queues the dimension model. afterProcess then sends one SYNC_DIMENSION command for the queued
 * dimensions plus a derived report period dimension. handlerException rewrites the saved stubs as
 * SYNC_FAILED. The instance fields carry state between these steps, so process must run before
 * afterProcess and handlerException.
 */
package kd.tmc.fpm.business.opservice.shrek;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.mvc.converter.ShrekModelConverter;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.olap.command.ShrekSyncCommand;
import kd.tmc.fpm.olap.command.executor.ShrekExecutor;
import kd.tmc.fpm.olap.enums.ShrekCommandType;
import kd.tmc.fpm.olap.enums.ShrekSyncStatus;
import kd.tmc.fpm.olap.utils.ShrekIdUtil;

/**
 * 成员变更，需要进行单独的成员数据同步处理
 */
public class ShrekMemberSyncService extends AbstractTmcBizOppService {
    private final static Log logger = LogFactory.getLog(ShrekMemberSyncService.class);

    /**
     * Loads the full dimension model, including all of its members, for the dimension of the
     * changed members.
     */
    private IDimensionRepository dimensionRepository = new DimensionRepository();

    /**
     * Set in process and read again in afterProcess, for the cube number and the report type
     * entries.
     */
    private DynamicObject bodySystem;

    /**
     * fpm_dimension stubs holding only id, data key and sync status; kept so handlerException can
     * mark the same objects failed.
     */
    private List<DynamicObject> syncDimObjs;

    /**
     * Dimensions that afterProcess sends to the cube. It stays empty when process took the
     * body-system sync path, and afterProcess then does nothing.
     */
    private List<Dimension> syncDimModels = new ArrayList<>();

    /**
     * fpm_member stubs matching syncDimObjs, one per member of the queued dimension.
     */
    private List<DynamicObject> syncDimensionMember;

    public ShrekMemberSyncService() {
        this.syncDimObjs = new ArrayList<>();
        this.syncDimensionMember = new ArrayList<>();
    }

    @Override
    public List<String> getSelector() {
        // Adds the dimension and bodysystem fields to what the operation loads for its entities.
        List<String> selector = super.getSelector();
        selector.add("dimension");
        selector.add("bodysystem");
        return selector;
    }

    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // Only primary keys are taken from the operation's entities. The members are reloaded in
        // full, and only the first member's body system is read.
        Object[] ids = Arrays.stream(dynamicObjects).map(DataEntityBase::getPkValue).toArray(Object[]::new);
        // 1、查询出本次变更的成员和成员对应的维度
        DynamicObject[] members = TmcDataServiceHelper.load(ids, MetadataServiceHelper.getDataEntityType("fpm_member"));
        // 2、获取成员对应的体系
        DynamicObject bodySys = members[0].getDynamicObject("bodysystem");
        // 3、获取体系详细信息
        bodySystem = TmcDataServiceHelper.loadSingle(bodySys.getPkValue(), "fpm_bodysysmanage");
        // A missing body system ends processing with nothing queued.
        if (Objects.isNull(bodySystem)) {
            return;
        }
        // 4、判断data cube中该体系是否存在
        if (!ShrekSyncStatus.SYNC_DONE.name().equals(bodySystem.getString("shreksyncstatus"))) {
            // 4-1、先同步data cube体系
            OperationServiceHelper.executeOperate("syncsys_mdd", "fpm_bodysysmanage", new DynamicObject[]{bodySystem}, OperateOption.create());
            // No member sync happens in this run: syncDimModels stays empty, so afterProcess sends
            // no command.
            return;
        }
        // 5、修改成员、数据对应成员/维度同步状态
        updateMembersStatus(members, bodySystem);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        if (CollectionUtils.isEmpty(syncDimModels)) {
            return;
        }
        // The cube number is built from the system id as a string and the system number.
        long systemId = Long.parseLong(bodySystem.getPkValue().toString());
        String cubeNumber = ShrekIdUtil.getCubeNumber(String.valueOf(systemId), bodySystem.getString("number"));
        // Derived from the period dimensions among the queued ones, filtered by the system's
        // enabled report types; sent only with members, so a sync without periods keeps the cube's.
        Dimension reportPeriodDim = generateReportPeriodDim(bodySystem, syncDimModels);
        if (EmptyUtil.isNoEmpty(reportPeriodDim.getMemberList())) {
            this.syncDimModels.add(reportPeriodDim);
        }
        ShrekSyncCommand syncCommand = new ShrekSyncCommand();
        syncCommand.setMetaDataByNumber(cubeNumber);
        syncCommand.setCommandType(ShrekCommandType.SYNC_DIMENSION);
        syncCommand.setDimensionList(ShrekModelConverter.convertAndFillRoot(cubeNumber, syncDimModels));
        ShrekExecutor.execute(syncCommand);
    }

    /**
     * The stubs were already saved as SYNC_DONE in updateMembersStatus before afterProcess sends
     * the cube command. A failure therefore needs this rewrite to SYNC_FAILED. With empty lists,
     * the updates receive empty arrays.
     */
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        syncDimObjs.forEach(item -> item.set("shreksyncstatus", ShrekSyncStatus.SYNC_FAILED.name()));
        syncDimensionMember.forEach(item -> item.set("shreksyncstatus", ShrekSyncStatus.SYNC_FAILED.name()));
        SaveServiceHelper.update(syncDimObjs.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(syncDimensionMember.toArray(new DynamicObject[0]));
    }

    /**
     * Reads only the first changed member's dimension, but rewrites the status of all members of
     * that dimension, not only the changed ones.
     */
    private void updateMembersStatus(DynamicObject[] objects, DynamicObject bodySystem) {
        DynamicObject memberObj = objects[0];
        Object dimensionObj = memberObj.get("dimension");
        List<Dimension> dimensions;
        // The dimension property can hold either a raw Long id or the referenced DynamicObject;
        // both paths reduce it to one Long id.
        if (dimensionObj instanceof Long) {
            dimensions = dimensionRepository.loadMainDimension(Lists.newArrayList((Long) dimensionObj));
        } else {
            dimensions = dimensionRepository.loadMainDimension(Lists.newArrayList((Long) ((DynamicObject) dimensionObj).getPkValue()));
        }
        // With no dimension model, nothing is queued and afterProcess returns early.
        if (CollectionUtils.isEmpty(dimensions)) {
            return;
        }
        Dimension dimension = dimensions.get(0);
        syncDimModels.add(dimension);


        // A new object carrying the existing dimension id, so the update targets the stored
        // dimension with only the sync fields set.
        DynamicObject dimObj = BusinessDataServiceHelper.newDynamicObject("fpm_dimension");
        dimObj.set("id", dimension.getId());
        dimObj.set("shrekdatakey", ShrekIdUtil.getDimNumber(dimension.getNumber()));
        dimObj.set("shreksyncstatus", ShrekSyncStatus.SYNC_DONE.name());
        syncDimObjs.add(dimObj);
        for (DimMember dimMember : dimension.getAllDimMemberList()) {
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject("fpm_member");
            // Each member stub points at the dimension stub and at the body system id.
            member.set("dimension", dimObj);
            member.set("bodysystem", bodySystem.get("id"));
            member.set("id", dimMember.getId());
            member.set("shrekdatakey", CommonUtils.getSyncShrekKey(dimMember));
            member.set("shreksyncstatus", ShrekSyncStatus.SYNC_DONE.name());
            syncDimensionMember.add(member);
        }
        // These objects are persisted as SYNC_DONE before the cube command in afterProcess runs.
        SaveServiceHelper.update(syncDimObjs.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(syncDimensionMember.toArray(new DynamicObject[0]));
    }

    /**
     * 根据体系填报周期生成对应期间维度
     *
     * @param system 体系
     * @param models 本次同步的维度
     * @return 生成的期间维度
     */
    private Dimension generateReportPeriodDim(DynamicObject system, List<Dimension> models) {
        // Maps enabled report types by primary key. Collectors.toMap throws IllegalStateException
        // if two enabled entries reference the same report type.
        DynamicObjectCollection dynamicObjectCollection = system.getDynamicObjectCollection("applyrereportentry");
        Map<Object, DynamicObject> reportTypeDyMap = dynamicObjectCollection.stream()
                .filter(dy -> StringUtils.equals("enable", dy.getString("rereporttypestatus")))
                .map(dy -> dy.getDynamicObject("rerporttype"))
                .collect(Collectors.toMap(DynamicObject::getPkValue, Function.identity()));
        // Keeps a period member only when its period type id is a key of the map and its period
        // type number equals that type's orgreportcycle. A MONTH_WEEK cycle accepts both YEAR_WEEK
        // and MONTH_WEEK members. Every member of a period dimension must be a PeriodMember, or
        // the cast throws.
        List<DimMember> reportPeriodDimMemberList = models.stream()
                .filter(dimension -> dimension.getDimType().isPeriodDim())
                .map(Dimension::getAllDimMemberList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(PeriodMember.class::cast)
                .filter(p -> {
                    Long periodTypeId = p.getPeriodTypeId();
                    DynamicObject reportTypeDy = reportTypeDyMap.get(periodTypeId);
                    if (Objects.isNull(reportTypeDy)) {
                        return false;
                    }
                    String number = p.getPeriodType().getNumber();
                    String reportCycle = reportTypeDy.getString("orgreportcycle");
                    if (PeriodType.MONTH_WEEK == PeriodType.getByNumber(reportCycle)) {
                        return PeriodType.YEAR_WEEK.getNumber().equals(number)
                                || PeriodType.MONTH_WEEK.getNumber().equals(number);
                    }
                    return Objects.equals(number, reportCycle);
                }).collect(Collectors.toList());

        // Always returns a dimension, with an empty member list when nothing matched; only number
        // and members are set.
        Dimension dimension = new Dimension();
        dimension.setNumber("ReportPeriodDim");
        dimension.setMemberList(reportPeriodDimMemberList);
        return dimension;
    }
}
