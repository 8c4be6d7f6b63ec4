/*
 * Extension point of the in/out collect bill save: lets a customer plug-in set its own field
 * values on the bills before they are stored.
 */
package kd.sdk.tmc.fpm.extpoint;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInOutCollectSaveExt {

    /** Called with the bills being saved; the plug-in edits them in place. */
    default void inOutCollectEditFieldVal(List<DynamicObject> dataEntityList) {
    }
}
