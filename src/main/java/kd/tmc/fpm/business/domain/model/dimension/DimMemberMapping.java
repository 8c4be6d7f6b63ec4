/*
 * A dimension member mapping of a fund plan system: for one dimension, which member each
 * basedata record of a business bill maps to.
 */
package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class DimMemberMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String number;

    private String name;

    private Long dimensionId;

    /**
     * The basedata entity the mapped records belong to.
     */
    private String mainEntity;

    private List<MappingInfo> mappingInfoList = new ArrayList<>(8);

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

    public String getMainEntity() {
        return mainEntity;
    }

    public void setMainEntity(String mainEntity) {
        this.mainEntity = mainEntity;
    }

    public List<MappingInfo> getMappingInfoList() {
        return mappingInfoList;
    }

    public void setMappingInfoList(List<MappingInfo> mappingInfoList) {
        this.mappingInfoList = mappingInfoList == null ? new ArrayList<>(8) : mappingInfoList;
    }

    /**
     * The mapping lines of one basedata record, in order.
     */
    public List<MappingInfo> getMappingInfoByMainId(Long mainId) {
        return mappingInfoList.stream().filter(info -> Objects.equals(mainId, info.getMainId())).collect(Collectors.toList());
    }

    /**
     * The member ids one basedata record maps to, in order.
     */
    public List<Long> getMemberIdsByMainId(Long mainId) {
        return getMappingInfoByMainId(mainId).stream().map(MappingInfo::getMemberId).collect(Collectors.toList());
    }
}
