/*
 * A dimension and one of its members, such as a page member an index tree is limited to.
 */
package kd.tmc.fpm.business.domain.model.index.generate.bean;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two MemberInfo objects are equal when both the dimension id and the member id are equal, so the
 * class can serve as a map key or a set element.
 */
public class MemberInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimensionId;

    /**
     * Kept as Object, so equality follows the member's own equals: a Long 5 and an Integer 5 count
     * as different members.
     */
    private Object memberId;

    public MemberInfo() {
    }

    public MemberInfo(Long dimensionId, Object memberId) {
        this.dimensionId = dimensionId;
        this.memberId = memberId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Object getMemberId() {
        return memberId;
    }

    public void setMemberId(Object memberId) {
        this.memberId = memberId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MemberInfo)) {
            return false;
        }
        MemberInfo that = (MemberInfo) o;
        return Objects.equals(dimensionId, that.dimensionId) && Objects.equals(memberId, that.memberId);
    }

    /**
     * The hash uses both fields, matching equals; the setters change those fields, so an instance
     * must not be changed while it is a key in a hash map or set.
     */
    @Override
    public int hashCode() {
        return Objects.hash(dimensionId, memberId);
    }
}
