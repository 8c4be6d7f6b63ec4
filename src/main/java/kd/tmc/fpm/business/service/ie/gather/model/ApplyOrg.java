/*
 * An organization that a smart collect scheme applies to.
 */
package kd.tmc.fpm.business.service.ie.gather.model;

/**
 * Plain holder with no checks: each field stays null until set, and IntelligentGatherScheme keeps
 * a list of these as its apply orgs.
 */
public class ApplyOrg {

    private Long orgId;

    private String name;

    private String number;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
