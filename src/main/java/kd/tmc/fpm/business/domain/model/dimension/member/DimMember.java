/*
 * A member of a fund plan dimension (an fpm_member record). Members form a tree through parent and
 * children; the tree walks (all descendants, all ancestors, level) are computed from those links.
 * Subclasses add what the org, period, account and metric members carry.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.DimensionType;

public class DimMember implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    private Long dimensionId;

    private DimensionType dimType;

    private Long parentId;

    private DimMember parent;

    private List<DimMember> children = new ArrayList<>(4);

    /**
     * Stored level, starting at 1 for a top member; 0 means not stored, and getLevel counts it.
     */
    private int level;

    private String longNumber;

    private Integer sortCode;

    /**
     * Id of the basedata record the member stands for, such as the org or currency.
     */
    private Long sourceId;

    private boolean enable = true;

    /**
     * Null means not stored, and isLeaf looks at the children.
     */
    private Boolean leaf;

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

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public DimensionType getDimType() {
        return dimType;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }

    /**
     * The stored parent id, or the parent's id when only the parent is set.
     */
    public Long getParentId() {
        if (parentId == null && parent != null) {
            return parent.getId();
        }
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public DimMember getParent() {
        return parent;
    }

    public void setParent(DimMember parent) {
        this.parent = parent;
    }

    /**
     * The live list of direct children: adding to it adds a child.
     */
    public List<DimMember> getChildren() {
        return children;
    }

    public void setChildren(List<DimMember> children) {
        this.children = children == null ? new ArrayList<>(4) : children;
    }

    /**
     * Adds a child and links it back to this member.
     */
    public void addChild(DimMember child) {
        child.setParent(this);
        child.setParentId(this.id);
        this.children.add(child);
    }

    /**
     * The stored level, or else the depth in the tree (a member without parent is level 1).
     */
    public int getLevel() {
        if (level > 0) {
            return level;
        }
        int depth = 1;
        Map<DimMember, Boolean> seen = new IdentityHashMap<>();
        for (DimMember p = parent; p != null && seen.put(p, Boolean.TRUE) == null; p = p.getParent()) {
            depth++;
        }
        return depth;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Integer getSortCode() {
        return sortCode;
    }

    public void setSortCode(Integer sortCode) {
        this.sortCode = sortCode;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isLeaf() {
        return leaf != null ? leaf : children.isEmpty();
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /**
     * Every descendant, depth first with each member before its own children; the member itself
     * is not included. A member reached twice (a broken tree) is listed once.
     */
    public List<DimMember> getAllChildMember() {
        List<DimMember> result = new ArrayList<>(16);
        collectChildren(this, result, new IdentityHashMap<>());
        return result;
    }

    private static void collectChildren(DimMember member, List<DimMember> result, Map<DimMember, Boolean> seen) {
        seen.put(member, Boolean.TRUE);
        for (DimMember child : member.getChildren()) {
            if (child != null && seen.put(child, Boolean.TRUE) == null) {
                result.add(child);
                collectChildren(child, result, seen);
            }
        }
    }

    /**
     * Every ancestor, from the direct parent up to the top member; the member itself is not
     * included.
     */
    public List<DimMember> getAllParentMember() {
        List<DimMember> result = new ArrayList<>(4);
        Map<DimMember, Boolean> seen = new IdentityHashMap<>();
        seen.put(this, Boolean.TRUE);
        for (DimMember p = parent; p != null && seen.put(p, Boolean.TRUE) == null; p = p.getParent()) {
            result.add(p);
        }
        return result;
    }

    /**
     * A copy of this member with the same fields and parent, holding its own list of the same
     * children, so adding a child to one does not add it to the other.
     */
    public DimMember copy() {
        try {
            DimMember copy = (DimMember) super.clone();
            copy.children = new ArrayList<>(this.children);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The members of this subtree (this member and its descendants) whose class is the given one.
     */
    protected <T extends DimMember> List<T> subtree(Class<T> clazz) {
        List<DimMember> all = new ArrayList<>(getAllChildMember());
        all.add(0, this);
        List<T> result = new ArrayList<>(all.size());
        for (DimMember m : all) {
            if (clazz.isInstance(m)) {
                result.add(clazz.cast(m));
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", number=" + number + ", name=" + name + "}";
    }
}
