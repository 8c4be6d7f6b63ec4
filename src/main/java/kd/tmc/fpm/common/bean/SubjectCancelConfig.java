/*
 * The plan subjects of one side of an internal cancel rule item, as the rule stores them in JSON:
 * each subject with its id, name, order and parent subject.
 */
package kd.tmc.fpm.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SubjectCancelConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Subject> subjectList = new ArrayList<>();

    public List<Subject> getSubjectList() {
        return subjectList;
    }

    public void setSubjectList(List<Subject> subjectList) {
        this.subjectList = subjectList;
    }

    public static class Subject implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long id;

        private String name;

        private Integer seq;

        private Long parentId;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getSeq() {
            return seq;
        }

        public void setSeq(Integer seq) {
            this.seq = seq;
        }

        public Long getParentId() {
            return parentId;
        }

        public void setParentId(Long parentId) {
            this.parentId = parentId;
        }
    }
}
