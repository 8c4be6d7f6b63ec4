/*
 * A member of a data cube dimension. A member without a parent number hangs under the dimension
 * itself.
 */
package kd.tmc.fpm.olap.model;

import java.io.Serializable;

public class ShrekMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private String name;

    /**
     * The parent is referenced by its number, not by an object or id, matching how the cube
     * service links members.
     */
    private String parentNumber;

    /**
     * The no-argument constructor lets the member be built through its setters alone.
     */
    public ShrekMember() {
    }

    /**
     * Builds a complete member in one call; passing null as parentNumber gives a top-level member.
     */
    public ShrekMember(String number, String name, String parentNumber) {
        this.number = number;
        this.name = name;
        this.parentNumber = parentNumber;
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

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }
}
