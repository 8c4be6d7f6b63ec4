/*
 * A dimension of a fund plan system (an fpm_dimension record): a main dimension, whose members
 * key report rows, or a detail field (dimType DETAILDIM) of detail templates. memberList holds
 * the top members; the member lookups walk the member tree below them.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    private Long systemId;

    private DimensionType dimType;

    /**
     * Detail fields only: which detail field this is.
     */
    private DetailDimType detailDimType;

    /**
     * Detail fields only: the value kind of the field.
     */
    private MemberType memberType;

    /**
     * The basedata entity a basedata detail field (or a main dimension's members) refers to.
     */
    private String baseDataType;

    private boolean visible = true;

    private boolean mustInput;

    private boolean enable = true;

    private List<DimMember> memberList = new ArrayList<>(8);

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

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public DimensionType getDimType() {
        return dimType;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }

    public DetailDimType getDetailDimType() {
        return detailDimType;
    }

    public void setDetailDimType(DetailDimType detailDimType) {
        this.detailDimType = detailDimType;
    }

    public MemberType getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberType memberType) {
        this.memberType = memberType;
    }

    public String getBaseDataType() {
        return baseDataType;
    }

    public void setBaseDataType(String baseDataType) {
        this.baseDataType = baseDataType;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * The top members (those without a parent in this dimension).
     */
    public List<DimMember> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<? extends DimMember> memberList) {
        this.memberList = memberList == null ? new ArrayList<>(8) : new ArrayList<>(memberList);
    }

    public <T extends DimMember> List<T> getMemberList(Class<T> clazz) {
        return cast(memberList, clazz);
    }

    /**
     * Every member of the dimension, each top member followed by its descendants depth first.
     * A member listed at the top and also reached as a child is listed once.
     */
    public List<DimMember> getAllDimMemberList() {
        List<DimMember> result = new ArrayList<>(32);
        Map<DimMember, Boolean> seen = new IdentityHashMap<>();
        for (DimMember top : memberList) {
            if (top == null || seen.containsKey(top)) {
                continue;
            }
            seen.put(top, Boolean.TRUE);
            result.add(top);
            for (DimMember child : top.getAllChildMember()) {
                if (seen.put(child, Boolean.TRUE) == null) {
                    result.add(child);
                }
            }
        }
        return result;
    }

    public <T extends DimMember> List<T> getAllDimMemberList(Class<T> clazz) {
        return cast(getAllDimMemberList(), clazz);
    }

    /**
     * The member with the id anywhere in the tree, or null.
     */
    public DimMember getDimMemberById(Long memberId) {
        if (memberId == null) {
            return null;
        }
        for (DimMember member : getAllDimMemberList()) {
            if (Objects.equals(memberId, member.getId())) {
                return member;
            }
        }
        return null;
    }

    /**
     * The member with the id, as the given member class; null when absent or of another class.
     */
    public <T extends DimMember> T getDimMemberById(Long memberId, Class<T> clazz) {
        DimMember member = getDimMemberById(memberId);
        return clazz.isInstance(member) ? clazz.cast(member) : null;
    }

    public <T extends DimMember> T getDimMemberByDimId(Class<T> clazz, Long memberId) {
        return getDimMemberById(memberId, clazz);
    }

    private static <T extends DimMember> List<T> cast(List<DimMember> members, Class<T> clazz) {
        return members.stream().filter(clazz::isInstance).map(clazz::cast).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return "Dimension{id=" + id + ", number=" + number + ", dimType=" + dimType + "}";
    }
}
