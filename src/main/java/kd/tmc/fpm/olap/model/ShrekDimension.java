/*
 * A dimension as the data cube service knows it: its number, its name and its members, each
 * member pointing to its parent by number.
 */
package kd.tmc.fpm.olap.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ShrekDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    private String name;

    private List<ShrekMember> memberList = new ArrayList<>();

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

    public List<ShrekMember> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<ShrekMember> memberList) {
        this.memberList = memberList;
    }
}
