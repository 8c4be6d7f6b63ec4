/*
 * Turns the bills of a controlled operation into control execution parameters: one parameter per
 * bill, or per entry row when the bill has entry rows, carrying the bill's business information
 * (id, number, entity type and its field values; an entry row's fields are named
 * "entry.field"). Matching the values to a fund plan is left to the control execute manager.
 */
package kd.tmc.fpm.business.service.rpc.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

/**
 * Stateless helper with only static methods; each call builds a new list from the bills it is
 * given and keeps nothing between calls.
 */
public class GenerateControlExecLogParamHelper {

    /**
     * 业务单据生成控制执行参数
     */
    public static List<ControlExcuteServiceLogParamDTO> generatePlanExecuteRecordParamsOfWrite(DynamicObject[] selectBills, ControlContext controlContext) {
        // The capacity is only a starting size: a bill with entry rows adds one parameter per row,
        // so the list can grow past the bill count.
        List<ControlExcuteServiceLogParamDTO> params = new ArrayList<>(selectBills.length);
        for (DynamicObject bill : selectBills) {
            List<BizProps> headProps = new ArrayList<>(16);
            List<DynamicObjectCollection> entries = new ArrayList<>(1);
            List<String> entryNames = new ArrayList<>(1);
            // One pass over the bill's own properties sorts them into head fields and entry
            // collections; entryNames grows in step with entries, so the same index gives a
            // collection and the name used as its field prefix.
            for (IDataEntityProperty property : bill.getDataEntityType().getProperties()) {
                Object value = bill.get(property);
                // A collection property whose value is not a collection (for example null) is
                // dropped: it becomes neither a head field nor an entry.
                if (property instanceof DynamicCollectionProperty || value instanceof DynamicObjectCollection) {
                    if (value instanceof DynamicObjectCollection) {
                        entries.add((DynamicObjectCollection) value);
                        entryNames.add(property.getName());
                    }
                } else {
                    headProps.add(toBizProps(property.getName(), value));
                }
            }
            // Entries that are missing or empty count as no rows, so such a bill still gives
            // exactly one parameter carrying only its head fields.
            boolean hasEntryRows = entries.stream().anyMatch(rows -> !rows.isEmpty());
            if (!hasEntryRows) {
                params.add(buildParam(bill, headProps));
                continue;
            }
            // Rows of different entries are not combined: a bill with entry A of 2 rows and entry
            // B of 3 rows gives 5 parameters, each with the head fields plus one row's fields.
            for (int i = 0; i < entries.size(); i++) {
                for (DynamicObject row : entries.get(i)) {
                    // Each row starts from its own copy of the head fields, so fields added for
                    // one row never leak into another row's parameter.
                    List<BizProps> props = new ArrayList<>(headProps);
                    for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                        Object value = row.get(property);
                        // Sub-entry collections inside a row are skipped rather than flattened
                        // further.
                        if (!(value instanceof DynamicObjectCollection)) {
                            props.add(toBizProps(entryNames.get(i) + "." + property.getName(), value));
                        }
                    }
                    params.add(buildParam(bill, props));
                }
            }
        }
        return params;
    }

    private static ControlExcuteServiceLogParamDTO buildParam(DynamicObject bill, List<BizProps> props) {
        BillBizInfo billBizInfo = new BillBizInfo();
        // Every parameter made from the same bill repeats that bill's id, number and entity name;
        // only the prop list differs.
        billBizInfo.setBillId(bill.getLong("id"));
        billBizInfo.setBillNo(bill.getString("billno"));
        billBizInfo.setEntityType(bill.getDataEntityType().getName());
        billBizInfo.setBizProps(props);
        ControlExcuteServiceLogParamDTO param = new ControlExcuteServiceLogParamDTO();
        param.setBillBizInfo(billBizInfo);
        return param;
    }

    private static BizProps toBizProps(String name, Object value) {
        BizProps bizProps = new BizProps();
        bizProps.setBizProp(name);
        // For a basedata reference, the primary key becomes the base data id, read through its
        // string form, so a key that is not a decimal integer throws NumberFormatException; the
        // value is the referenced name when the object has a name property, otherwise the key
        // itself.
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            bizProps.setBaseDataId(ref.getPkValue() == null ? null : Long.valueOf(String.valueOf(ref.getPkValue())));
            bizProps.setValue(ref.containsProperty("name") ? ref.get("name") : ref.getPkValue());
        } else {
            // Plain values are stored unchanged and leave the base data id unset.
            bizProps.setValue(value);
        }
        return bizProps;
    }
}
