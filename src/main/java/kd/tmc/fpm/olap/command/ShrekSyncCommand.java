/*
 * A sync command for the data cube service: which cube, what to do, and the dimensions to sync.
 */
package kd.tmc.fpm.olap.command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.olap.enums.ShrekCommandType;
import kd.tmc.fpm.olap.model.ShrekDimension;

public class ShrekSyncCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Number of the cube the command works on. */
    private String metaDataNumber;

    private ShrekCommandType commandType;

    private List<ShrekDimension> dimensionList = new ArrayList<>();

    public String getMetaDataNumber() {
        return metaDataNumber;
    }

    public void setMetaDataByNumber(String metaDataNumber) {
        this.metaDataNumber = metaDataNumber;
    }

    public ShrekCommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(ShrekCommandType commandType) {
        this.commandType = commandType;
    }

    public List<ShrekDimension> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<ShrekDimension> dimensionList) {
        this.dimensionList = dimensionList;
    }
}
