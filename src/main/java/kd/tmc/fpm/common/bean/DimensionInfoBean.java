/*
 * A coordinate in a fund plan system: parallel lists of dimension ids and the member (value) that
 * each dimension takes. Two beans are equal when both lists are equal in order, so a bean built the
 * same way for the same position can serve as a map key.
 */
package kd.tmc.fpm.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DimensionInfoBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> dimensionIdList;

    private List<Object> memberIdList;

    public DimensionInfoBean() {
        this(new ArrayList<>(8), new ArrayList<>(8));
    }

    /** Takes copies of the lists, so beans built from shared lists stay apart. */
    public DimensionInfoBean(List<Long> dimensionIdList, List<Object> memberIdList) {
        this.dimensionIdList = new ArrayList<>(dimensionIdList);
        this.memberIdList = new ArrayList<>(memberIdList);
    }

    public static DimensionInfoBean of(List<Long> dimensionIdList, List<Object> memberIdList) {
        return new DimensionInfoBean(dimensionIdList, memberIdList);
    }

    /** Joins the coordinates of the given beans in order into a new bean; null beans are skipped. */
    public static DimensionInfoBean concat(DimensionInfoBean... beans) {
        DimensionInfoBean result = new DimensionInfoBean();
        for (DimensionInfoBean bean : beans) {
            if (bean != null) {
                result.dimensionIdList.addAll(bean.dimensionIdList);
                result.memberIdList.addAll(bean.memberIdList);
            }
        }
        return result;
    }

    public DimensionInfoBean copy() {
        return of(dimensionIdList, memberIdList);
    }

    /** Appends one dimension and its member. */
    public void addDimensionInfo(Long dimensionId, Object memberId) {
        dimensionIdList.add(dimensionId);
        memberIdList.add(memberId);
    }

    /** Removes the dimension and its member; no change when the bean lacks the dimension. */
    public void removeDimensionInfo(Long dimensionId) {
        int index = dimensionIdList.indexOf(dimensionId);
        if (index >= 0) {
            dimensionIdList.remove(index);
            memberIdList.remove(index);
        }
    }

    /** The member of the first occurrence of the dimension, or null when the bean lacks it. */
    public Object getMemberByDimensionId(Long dimensionId) {
        int index = dimensionIdList.indexOf(dimensionId);
        return index < 0 ? null : memberIdList.get(index);
    }

    /** Replaces the member of the dimension when the bean has that dimension; otherwise no change. */
    public void replaceValueIfContains(Long dimensionId, Object memberId) {
        int index = dimensionIdList.indexOf(dimensionId);
        if (index >= 0) {
            memberIdList.set(index, memberId);
        }
    }

    public List<Long> getDimensionIdList() {
        return dimensionIdList;
    }

    public void setDimensionIdList(List<Long> dimensionIdList) {
        this.dimensionIdList = dimensionIdList;
    }

    public List<Object> getMemberIdList() {
        return memberIdList;
    }

    public void setMemberIdList(List<Object> memberIdList) {
        this.memberIdList = memberIdList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DimensionInfoBean)) {
            return false;
        }
        DimensionInfoBean that = (DimensionInfoBean) o;
        return Objects.equals(dimensionIdList, that.dimensionIdList) && Objects.equals(memberIdList, that.memberIdList);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimensionIdList, memberIdList);
    }

    @Override
    public String toString() {
        return "DimensionInfoBean{" + dimensionIdList + "=" + memberIdList + "}";
    }
}
