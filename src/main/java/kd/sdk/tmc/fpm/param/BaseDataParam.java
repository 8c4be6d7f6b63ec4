/*
 * A dimension member handed to an extension: its id, number and name.
 */
package kd.sdk.tmc.fpm.param;

import java.io.Serializable;

/**
 * ReportMergeSmartValParam holds one of these per dimension, from report org and period to the
 * three custom slots, so a plug-in reads every member the same way.
 */
public class BaseDataParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so null when never set, as number and name are.
     */
    private Long id;

    private String number;

    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
