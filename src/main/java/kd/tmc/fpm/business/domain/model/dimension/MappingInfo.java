/*
 * One line of a dimension member mapping: the basedata record of a business bill (mainId, such
 * as a currency or an org) and the dimension member it maps to.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;

public class MappingInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long mainId;

    private Long memberId;

    public MappingInfo() {
    }

    public MappingInfo(Long mainId, Long memberId) {
        this.mainId = mainId;
        this.memberId = memberId;
    }

    public Long getMainId() {
        return mainId;
    }

    public void setMainId(Long mainId) {
        this.mainId = mainId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }
}
