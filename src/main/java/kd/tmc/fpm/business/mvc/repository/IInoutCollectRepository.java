/*
 * Persistence contract for InoutCollect records: load them by one id or a list of ids, save a
 * batch, and find records or only their keys by report ids.
 */
package kd.tmc.fpm.business.mvc.repository;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;

public interface IInoutCollectRepository {
    InoutCollect load(Long id);

    List<InoutCollect> load(List<Long> idList);

    void save(List<InoutCollect> inoutCollectList);

    List<InoutCollect> loadByReportId(Set<Long> reportIdSet);

    List<Long> loadPrimaryKeyByReportId(Set<Long> reportId);
}
