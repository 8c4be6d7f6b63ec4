/*
 * The subject settings of an inner offset rule row: its order, name and the inflow and outflow
 * subjects in order. The nested SubjectOrder (subject id, order and parent id) is the form in which
 * inner trade rule configs keep their subject lists.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 内部抵消规则的科目配置：流入、流出科目及其顺序
 */
public class InnerRuleSubjectConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private int seq;
    private String name;
    private List<SubjectOrder> inSubjectOrderList = new ArrayList<>(4);
    private List<SubjectOrder> outSubjectOrderList = new ArrayList<>(4);

    /**
     * 科目及其顺序
     */
    public static class SubjectOrder implements Serializable {
        private static final long serialVersionUID = 1L;

        private Long subjectId;
        private int seq;
        private Long parentId;

        public Long getSubjectId() {
            return subjectId;
        }

        public void setSubjectId(Long subjectId) {
            this.subjectId = subjectId;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }

        public Long getParentId() {
            return parentId;
        }

        public void setParentId(Long parentId) {
            this.parentId = parentId;
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SubjectOrder> getInSubjectOrderList() {
        return inSubjectOrderList;
    }

    public void setInSubjectOrderList(List<SubjectOrder> inSubjectOrderList) {
        this.inSubjectOrderList = inSubjectOrderList;
    }

    public List<SubjectOrder> getOutSubjectOrderList() {
        return outSubjectOrderList;
    }

    public void setOutSubjectOrderList(List<SubjectOrder> outSubjectOrderList) {
        this.outSubjectOrderList = outSubjectOrderList;
    }
}

