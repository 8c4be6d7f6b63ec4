/* Stand-in for the treasury layer's MultiLangEnumBridge: an enum label with its resource key, loaded through ResManager. */
package kd.tmc.fbp.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private String description;
    private String resourceID;
    private String systemType;

    public MultiLangEnumBridge() {
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /** The label's text; an empty bridge gives null. */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
