// Stand-in of the platform's operation dispatch (kd.bos.servicehelper): runs an entity operation that the
// product's registration file names (standin.PluginRegistry) the way the platform does: load the objects with
// the plug-ins' selector fields, refuse the objects whose bill status the operation's type doesn't take (submit
// from A, unsubmit and audit from B, unaudit from C, delete not from B or C; objects without billstatus pass),
// run each validator (errors stop their objects), then the plug-in steps in order:
// beforeProcess; in one transaction the status change, process, the store or delete and beforeCommit; then
// afterProcess and onReturnOperation. A step that throws rolls the transaction back and fails the result.
// A save first numbers the objects that have no bill number by the entity's code rule.
// Objects that the operation loads itself are stored with only the fields changed since their load (as the
// platform writes only dirty fields), so a loaded stale value doesn't undo what a plug-in saved meanwhile.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import standin.DataFile;
import standin.PluginRegistry;

/**
 * Ids are matched by their string form, so a Long id and a String id find the same stored object;
 * the loaded objects keep the caller's id order, and an id with no stored object is dropped
 * without an error.
 */
public class OperationServiceHelper {

    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);

    /** Runs the operation on the stored objects with these ids. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        PluginRegistry.Operation op = registered(entityNumber, operationKey);
        OperateOption opt = option == null ? OperateOption.create() : option;
        List<AbstractTmcBizOppValidator> validators = make(op, op.validators, opt);
        List<AbstractTmcBizOppService> services = make(op, op.plugins, opt);
        Set<String> fields = new LinkedHashSet<>(Arrays.asList("id", "billstatus"));
        validators.forEach(v -> fields.addAll(v.getSelector()));
        services.forEach(s -> fields.addAll(s.getSelector()));
        DynamicObject[] found = BusinessDataServiceHelper.load(entityNumber, String.join(",", fields),
                new QFilter[]{new QFilter("id", "in", Arrays.asList(pkIds))});
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject o : found) {
            byId.put(String.valueOf(o.getPkValue()), o);
        }
        List<DynamicObject> objs = new ArrayList<>();
        for (Object id : pkIds) {
            DynamicObject o = byId.remove(String.valueOf(id));
            if (o != null) {
                objs.add(o);
            }
        }
        Map<DynamicObject, JSONObject> loaded = new IdentityHashMap<>();
        objs.forEach(o -> loaded.put(o, DataFile.toJson(o)));
        return run(op, objs.toArray(new DynamicObject[0]), opt, validators, services, loaded);
    }

    /** Runs the operation on the given objects as they are. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        PluginRegistry.Operation op = registered(entityNumber, operationKey);
        OperateOption opt = option == null ? OperateOption.create() : option;
        return run(op, dataEntities == null ? new DynamicObject[0] : dataEntities, opt,
                make(op, op.validators, opt), make(op, op.plugins, opt), null);
    }

    private static PluginRegistry.Operation registered(String entity, String key) {
        PluginRegistry.Operation op = PluginRegistry.operation(entity, key);
        if (op == null) {
            throw new KDException(String.format("operation %s of entity %s is not registered in %s", key, entity, PluginRegistry.FILE));
        }
        return op;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> make(PluginRegistry.Operation op, List<String> specs, OperateOption opt) {
        List<T> out = new ArrayList<>();
        for (String spec : specs) {
            out.add((T) PluginRegistry.newInstance(spec, "operation " + op.entity + "." + op.key, opt.getVariables()));
        }
        return out;
    }

    private static OperationResult run(PluginRegistry.Operation op, DynamicObject[] all, OperateOption opt,
                                       List<AbstractTmcBizOppValidator> validators, List<AbstractTmcBizOppService> services,
                                       Map<DynamicObject, JSONObject> loaded) {
        OperationResult result = new OperationResult();
        List<DynamicObject> valid;
        try {
            if ("save".equals(op.type)) {
                number(op.entity, all);
            }
            valid = validate(checkStatus(op, all, result), validators, result);
        } catch (RuntimeException e) {
            return failed(op, result, e);
        }
        if (valid.isEmpty()) {
            result.setSuccess(false);
            if (!result.getValidateErrors().isEmpty()) {
                result.setMessage(result.getValidateErrors().get(0).getMessage());
            }
            return result;
        }
        DynamicObject[] objs = valid.toArray(new DynamicObject[0]);
        List<DynamicObject> unsaved = new ArrayList<>();
        for (DynamicObject o : objs) {
            String no = billNo(o);
            if (isEmptyId(o.getPkValue())) {
                unsaved.add(o);
            } else if (no != null) {
                result.getBillNos().put(o.getPkValue(), no);
            }
        }
        for (AbstractTmcBizOppService s : services) {
            s.setOperationResult(result);
            s.setOperationVariable(opt.getVariables());
        }
        try {
            List<ExtendedDataEntity> extended = extend(objs);
            for (AbstractTmcBizOppService s : services) {
                s.beforeProcess(extended);
            }
            try (TXHandle tx = TX.required()) {
                try {
                    setStatus(op, objs);
                    for (AbstractTmcBizOppService s : services) {
                        s.process(objs);
                    }
                    ownWork(op, objs, loaded);
                    for (AbstractTmcBizOppService s : services) {
                        s.beforeCommit(objs);
                    }
                } catch (RuntimeException | Error e) {
                    tx.markRollback();
                    throw e;
                }
            }
            for (DynamicObject o : objs) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
            for (DynamicObject o : unsaved) {
                String no = billNo(o);
                if (no != null && !isEmptyId(o.getPkValue())) {
                    result.getBillNos().put(o.getPkValue(), no);
                }
            }
            for (AbstractTmcBizOppService s : services) {
                s.afterProcess(objs);
            }
            for (AbstractTmcBizOppService s : services) {
                s.onReturnOperation(result);
            }
        } catch (RuntimeException e) {
            for (AbstractTmcBizOppService s : services) {
                try {
                    s.handlerException(objs);
                } catch (RuntimeException again) {
                    LOG.error("handlerException failed", again);
                }
            }
            return failed(op, result, e);
        }
        return result;
    }

    private static OperationResult failed(PluginRegistry.Operation op, OperationResult result, RuntimeException e) {
        LOG.error(String.format("operation %s of %s failed", op.key, op.entity), e);
        result.getSuccessPkIds().clear();
        result.setSuccess(false);
        result.setMessage(e.getMessage());
        result.addErrorInfo(new OperateErrorInfo(null, ErrorLevel.Error, String.valueOf(e)));
        return result;
    }

    /** The objects whose bill status the operation's type takes; each other one gets a validate error. */
    private static DynamicObject[] checkStatus(PluginRegistry.Operation op, DynamicObject[] all, OperationResult result) {
        String needed;
        switch (op.type) {
            case "submit":
                needed = "A";
                break;
            case "unsubmit":
            case "audit":
                needed = "B";
                break;
            case "unaudit":
                needed = "C";
                break;
            case "delete":
                needed = null;
                break;
            default:
                return all;
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject o : all) {
            String status = o.getString("billstatus");
            boolean refused = status != null && !status.isEmpty()
                    && (needed == null ? "B".equals(status) || "C".equals(status) : !needed.equals(status));
            if (!refused) {
                passed.add(o);
                continue;
            }
            String no = billNo(o);
            String message = needed == null
                    ? String.format("%s refuses a bill in status %s", op.key, status)
                    : String.format("%s needs bill status %s, the bill is in status %s", op.key, needed, status);
            result.addValidateError(new OperateErrorInfo(o.getPkValue(), ErrorLevel.Error, no == null ? message : no + ": " + message));
        }
        return passed.toArray(new DynamicObject[0]);
    }

    /** Runs each validator on the objects still valid; an error stops its object, a fatal error all. */
    private static List<DynamicObject> validate(DynamicObject[] all, List<AbstractTmcBizOppValidator> validators,
                                                OperationResult result) {
        List<DynamicObject> valid = new ArrayList<>(Arrays.asList(all));
        for (AbstractTmcBizOppValidator v : validators) {
            if (valid.isEmpty()) {
                break;
            }
            ExtendedDataEntity[] data = extend(valid.toArray(new DynamicObject[0])).toArray(new ExtendedDataEntity[0]);
            v.validate(data.clone());
            Set<DynamicObject> stopped = Collections.newSetFromMap(new IdentityHashMap<>());
            for (OperateErrorInfo e : v.getErrors()) {
                result.addValidateError(e);
                if (e.getLevel() == ErrorLevel.FatalError) {
                    valid.clear();
                } else if (e.getLevel() == ErrorLevel.Error) {
                    stopped.add(v.getErrorEntity(e).getDataEntity());
                }
            }
            valid.removeIf(stopped::contains);
        }
        if (!result.getValidateErrors().isEmpty()
                && result.getValidateErrors().stream().anyMatch(e -> e.getLevel() != ErrorLevel.Warning)) {
            result.setSuccess(false);
        }
        return valid;
    }

    private static List<ExtendedDataEntity> extend(DynamicObject[] objs) {
        List<ExtendedDataEntity> out = new ArrayList<>(objs.length);
        for (int i = 0; i < objs.length; i++) {
            out.add(new ExtendedDataEntity(objs[i]));
        }
        return out;
    }

    /** The status that a status operation gives its objects before its plug-ins run. */
    private static void setStatus(PluginRegistry.Operation op, DynamicObject[] objs) {
        switch (op.type) {
            case "submit":
                setAll(objs, "billstatus", BillStatusEnum.SUBMIT.getValue());
                break;
            case "unsubmit":
            case "unaudit":
                setAll(objs, "billstatus", BillStatusEnum.SAVE.getValue());
                break;
            case "audit":
                setAll(objs, "billstatus", BillStatusEnum.AUDIT.getValue());
                MainEntityType type = EntityMetadataCache.getDataEntityType(op.entity);
                if (type.findProperty("auditor") != null) {
                    setAll(objs, "auditor", RequestContext.get().getCurrUserId());
                }
                if (type.findProperty("auditdate") != null) {
                    setAll(objs, "auditdate", new Date());
                }
                break;
            case "enable":
            case "disable":
                for (DynamicObject o : objs) {
                    boolean on = "enable".equals(op.type);
                    o.set("enable", o.get("enable") instanceof Boolean ? (Object) on : (on ? "1" : "0"));
                }
                break;
            default:
                break;
        }
    }

    private static void setAll(DynamicObject[] objs, String field, Object value) {
        for (DynamicObject o : objs) {
            o.set(field, value);
        }
    }

    /** The operation's own work after its plug-ins' process, before their beforeCommit. */
    private static void ownWork(PluginRegistry.Operation op, DynamicObject[] objs, Map<DynamicObject, JSONObject> loaded) {
        switch (op.type) {
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "enable":
            case "disable":
                SaveServiceHelper.save(loaded == null ? objs : Arrays.stream(objs).map(o -> changed(o, loaded.get(o))).toArray(DynamicObject[]::new));
                break;
            case "delete":
                Object[] ids = Arrays.stream(objs).map(DynamicObject::getPkValue).toArray();
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(op.entity), ids);
                break;
            case "plain":
                break;
            default:
                throw new KDException(String.format("operation %s of %s has unknown type %s", op.key, op.entity, op.type));
        }
    }

    /** The object with only the fields whose values differ from the loaded ones (all fields if not loaded). */
    private static DynamicObject changed(DynamicObject o, JSONObject before) {
        if (before == null || isEmptyId(o.getPkValue())) {
            return o;
        }
        DynamicObject part = new DynamicObject(o.getDataEntityType());
        part.getValueMap().put("id", o.getPkValue());
        JSONObject now = DataFile.toJson(o);
        for (Map.Entry<String, Object> e : o.getValueMap().entrySet()) {
            if (!Objects.equals(now.get(e.getKey()), before.get(e.getKey()))) {
                part.getValueMap().put(e.getKey(), e.getValue());
            }
        }
        return part;
    }

    /** A save numbers an object that has no bill number (billno of a bill, number of a basedata) by the entity's code rule. */
    private static void number(String entity, DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            if (billNo(o) == null) {
                boolean bill = o.getDataEntityType() instanceof BillEntityType || o.containsProperty("billno");
                o.set(bill ? "billno" : "number", CodeRuleHelper.generateNumber(entity, o, null, ""));
            }
        }
    }

    private static String billNo(DynamicObject o) {
        String no = new ExtendedDataEntity(o).getBillNo();
        return no == null || no.isEmpty() ? null : no;
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "0".equals(String.valueOf(id)) || String.valueOf(id).isEmpty();
    }
}
