/*
 * Copies the members of the old system's dimensions into the new system and rewires the references
 * between them. It needs the old-to-new dimension pairs under "fpm_dimension", so it must run
 * after DimCopyHandler. A first pass builds copies with pre-generated ids, links them to the new
 * dimensions, and saves them in one batch. A second pass reloads those copies and moves their
 * parent, subject formula and linked subject from old member ids to the new copies, then saves
 * again. The old-to-new member pairs are published under "fpm_member".
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext.CopyBaseDataInfo;

public class DimMemberCopyHandler extends BaseDataCopyHandler {

    private static Log logger = LogFactory.getLog(DimMemberCopyHandler.class);

    @Override
    public void handler() {
        CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);
        Long oldSystemId = fundSysInfo.getOldId();

        DynamicObjectCollection oldSystemMembers = QueryServiceHelper.query("fpm_member",
                "id", new QFilter[]{new QFilter("bodysystem", "=", oldSystemId)});
        // With no members in the old system, the handler returns without publishing "fpm_member".
        if (EmptyUtil.isEmpty(oldSystemMembers)) {
            return;
        }
        List<CopyBaseDataInfo> copyBDInfoS = new ArrayList<>();
        List<Object> idList = oldSystemMembers.stream().map(e -> e.get("id")).collect(Collectors.toList());
        Map<Object, DynamicObject> memberCacheMap = BusinessDataServiceHelper.loadFromCache(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_member"));
        DynamicObject bSysManage = (DynamicObject)fundSysInfo.getNewObj();
        List<CopyBaseDataInfo> dimensionInfos = context.getCopyBDInfoS("fpm_dimension");
        // Keyed by old dimension id. Collectors.toMap throws on a duplicate key, but
        // DimCopyHandler records each copied dimension only once.
        Map<Long, CopyBaseDataInfo> oldDimMap = dimensionInfos.stream().collect(Collectors.toMap(CopyBaseDataInfo::getOldId, Function.identity()));
        List<Long> newDimIdMap = oldDimMap.values().stream().map(CopyBaseDataInfo::getNewId).filter(Objects::nonNull).collect(Collectors.toList());
        // The new dimensions are loaded so that each member copy can reference its dimension
        // object instead of an id.
        Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper.loadFromCache(newDimIdMap.toArray(new Object[0]),
                MetadataServiceHelper.getDataEntityType("fpm_dimension"));

        List<DynamicObject> dimMenberColl = new ArrayList<>(memberCacheMap.values());
        List<DynamicObject> saveList = new ArrayList<>(dimMenberColl.size());
        // One id is generated per loaded member and used by position i. Knowing the new id before
        // the save lets it be recorded and used for the reload. Positions of skipped members leave
        // their id unused and their newPkIds slot null.
        long[] globalLongIds = DB.genGlobalLongIds(dimMenberColl.size());
        //老id为key，新数据为value
        Map<Long, DynamicObject> oldNewPkIdMap = new HashMap<>(dimMenberColl.size());
        Long[] newPkIds = new Long[dimMenberColl.size()];
        for (int i = 0; i < dimMenberColl.size(); i++) {
            DynamicObject dimMen = dimMenberColl.get(i);
            //获取原维度id
            long dimId = dimMen.getLong(String.join(".", "dimension", "id"));
            // A member is skipped when its dimension was not copied, for example because that
            // dimension's save returned nothing.
            CopyBaseDataInfo oldDimInfo = oldDimMap.get(dimId);
            if (Objects.isNull(oldDimInfo)) {
                logger.info("原维度管理[{}]获取不到新生成的维度管理", dimMen.getLong(String.join(".", "dimension", "id")));
                continue;
            }
            //期间维度成员不复制
            if (DimensionType.PERIOD.getNumber().equals(dimMen.getString("dimtype"))) {
                continue;
            }
            long globalLongId = globalLongIds[i];
            DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject("fpm_member");
            DynamicObjectUtil.copy(dimMen, newDyn, new String[]{"id", "bodysystem",
                    "createtime", "creator", "modifytime", "modifier", "masterid"});
            // The id has to be set explicitly because the copy excludes it; it is the
            // pre-generated id for this position.
            newDyn.set("id", globalLongId);
            newDyn.set("bodysystem", bSysManage);
            newDyn.set("name", dimMen.get("name"));
            // Subject members also point bodysysmanage at the new system, in addition to
            // bodysystem.
            if (DimensionType.SUBJECTS.getNumber().equals(newDyn.getString("dimtype"))) {
                newDyn.set("bodysysmanage", bSysManage);
            }
            newDyn.set("creator", RequestContext.get().getCurrUserId());
            DynamicObject newDim = dimMap.get(oldDimInfo.getNewId());
            newDyn.set("dimension", newDim);
            saveList.add(newDyn);
            CopyBaseDataInfo copyBaseDataInfo = new CopyBaseDataInfo();
            copyBaseDataInfo.setOldId((Long)dimMen.getPkValue());
            copyBaseDataInfo.setNewId(globalLongId);
            copyBDInfoS.add(copyBaseDataInfo);
            oldNewPkIdMap.put((Long)dimMen.getPkValue(), newDyn);
            newPkIds[i] = globalLongId;
        }
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        // The saved copies are reloaded because their parent, formula and linked subject were
        // copied verbatim and still refer to old members.
        DynamicObject[] newDimMembers = TmcDataServiceHelper.load(newPkIds, MetadataServiceHelper.getDataEntityType("fpm_member"));
        //更新父级引用、公式
        Arrays.stream(newDimMembers).forEach(c -> {
            // The parent is swapped for the new copy of the old parent. If that parent was not
            // copied (for example a period member), the map returns null and the parent is
            // cleared.
            if (EmptyUtil.isNoEmpty(c.getDynamicObject("parent"))) {
                DynamicObject parent = c.getDynamicObject("parent");
                c.set("parent", oldNewPkIdMap.get(parent.getLong("id")));
            }
            if (DimensionType.SUBJECTS.getNumber().equals(c.getString("dimtype"))) {
                //更新公式
                if (EmptyUtil.isNoEmpty(c.getString("formulavalue"))) {
                    String formula = c.getString("formulavalue");
                    // For example, a formula of "[101]+[102]-5" yields ids 101 and 102. Each id
                    // that has a copy is replaced in the string by the copy's id, and the result
                    // is written to both formulavalue and formulavalue_tag.
                    formula = replaceSubjectIds(formula, subjectId -> {
                        DynamicObject copy = oldNewPkIdMap.get(subjectId);
                        return copy == null ? null : copy.getString("id");
                    });
                    c.set("formulavalue", formula);
                    c.set("formulavalue_tag", formula);
                }
                //链接科目
                if (c.getDynamicObject("linksubject") != null) {
                    Long linkSubjectId = (Long) c.getDynamicObject("linksubject").getPkValue();
                    // A linked subject that was not copied is left pointing at the old member.
                    if (oldNewPkIdMap.containsKey(linkSubjectId)) {
                        c.set("linksubject", oldNewPkIdMap.get(linkSubjectId));
                    }
                }
            }


        });
        // This second save persists the rewired references on the reloaded copies.
        SaveServiceHelper.save(newDimMembers);
        context.setCopyBDInfoS("fpm_member", copyBDInfoS);
    }

    /**
     * 公式中有复制的科目id换成复制后的id；整个[id]替换，所以"[12]"不会改到"[123]"
     */
    static String replaceSubjectIds(String formula, Function<Long, Object> newIdOf) {
        for (String subjectId : getSubjectIdByFormula(formula)) {
            Object newId = newIdOf.apply(Long.parseLong(subjectId));
            if (EmptyUtil.isNoEmpty(newId)) {
                formula = formula.replace("[" + subjectId + "]", "[" + newId + "]");
            }
        }
        return formula;
    }

    /**
     * 获取公式所包含的科目id
     */
    private static Set<String> getSubjectIdByFormula(String formula) {
        Set<String> subjectIds = new HashSet<>();
        //数字
        String isDigitalRegex = "^[0-9]*$";
        //中括号例如：[123]
        String isDoubleBracketRegex = "^(\\[)[0-9]*(\\])$";
        //公式运算符表达式
        String regex = "\\+|\\-";
        // Parentheses are removed and only + and - split the formula, so a unit such as
        // "[1001]*2" stays whole, matches neither pattern, and yields no id.
        String[] expressUnits = formula.replaceAll("\\(|\\)", "").split(regex);
        for (String expressUnit : expressUnits) {
            // 是数字直接跳过
            boolean isDigit = expressUnit.matches(isDigitalRegex);
            if (!isDigit) {
                // 是类似[1000001] 这种，去掉中括号，解析后为科目id
                boolean isDoubleBracket = expressUnit.matches(isDoubleBracketRegex);
                if (isDoubleBracket) {
                    // Optional.of never holds null here, so this only strips the brackets. For
                    // example, "[1001]" becomes "1001".
                    subjectIds.add(Optional.of(expressUnit).map(o -> o.replaceAll("\\[|]", "")).orElseGet(() -> ""));
                }
            }

        }

        return subjectIds;
    }

}
