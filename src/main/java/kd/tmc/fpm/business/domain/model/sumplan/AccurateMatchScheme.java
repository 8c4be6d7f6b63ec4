/*
 * An accurate match scheme of inner trade matching: a name and entry rows, each pairing an
 * attribute's field on our side with a field on the other side under a match relation. It is stored
 * as JSON on an inner trade rule's subject row and turned into compare rules for matching.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.common.enums.MatchRelationEnum;

/**
 * 精确匹配方案：本方与对方按哪些属性、以何种关系匹配
 */
public class AccurateMatchScheme implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private List<AccurateMatchSchemeEntry> schemeEntrys = new ArrayList<>(4);

    /**
     * 方案分录：匹配属性、本方字段、对方字段及匹配关系
     */
    public static class AccurateMatchSchemeEntry implements Serializable {
        private static final long serialVersionUID = 1L;

        private String attr;
        private String ourSideField;
        private String otherSideField;
        private MatchRelationEnum relation;

        public String getAttr() {
            return attr;
        }

        public void setAttr(String attr) {
            this.attr = attr;
        }

        public String getOurSideField() {
            return ourSideField;
        }

        public void setOurSideField(String ourSideField) {
            this.ourSideField = ourSideField;
        }

        public String getOtherSideField() {
            return otherSideField;
        }

        public void setOtherSideField(String otherSideField) {
            this.otherSideField = otherSideField;
        }

        public MatchRelationEnum getRelation() {
            return relation;
        }

        public void setRelation(MatchRelationEnum relation) {
            this.relation = relation;
        }
    }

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

    public List<AccurateMatchSchemeEntry> getSchemeEntrys() {
        return schemeEntrys;
    }

    public void setSchemeEntrys(List<AccurateMatchSchemeEntry> schemeEntrys) {
        this.schemeEntrys = schemeEntrys;
    }
}

