/*
 * A hook that an analysis data service calls before each query, to add to or narrow the query
 * conditions of type T by business rules.
 */
package kd.tmc.fpm.business.domain.service;

/**
 * 查询条件处理器：查询执行前按业务规则补充或收窄查询条件
 *
 * @param <T> 查询条件对象类型
 */
public interface QueryConditionProcessor<T> {

    /**
     * 查询前处理查询条件
     *
     * @param queryDTO 查询条件
     */
    void beforeSearch(T queryDTO);
}
