/*
 * Wraps an in-memory DAGManager, forwards the graph calls to it, and adds a round trip through a
 * page cache. batchCacheHandle serializes the wrapped DAGManager to JSON under serializeKey and
 * commits it. rebuild later reads that JSON and swaps in the deserialized manager, once per
 * instance unless forced. destroy removes the cached entry. The wrapped manager and isInit are
 * transient, so after this object is deserialized, rebuild has to run before the graph calls.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.serialize.DagManagerSerializer;
import kd.tmc.fpm.business.spread.formula.IDAGManager;

@Deprecated
public class CacheDAGManager<T> implements IDAGManager<T> {

    /**
     * Not serialized with this object; rebuild restores it from the cache.
     */
    private  transient   IDAGManager<T> dagManager;
    /**
     * Cache key, and also the name given to FpmPageCacheService. It defaults to the construction
     * time in milliseconds, so managers created in the same millisecond get the same key.
     */
    private  String serializeKey;
    private  FpmPageCacheService cacheService;
    /**
     * Set by the first rebuild so that later non-forced calls skip the cache read; because it is
     * transient, it is false again after deserialization.
     */
    private transient boolean isInit;

    public CacheDAGManager() {
        dagManager = new DAGManager<>();
        serializeKey = System.currentTimeMillis() + "";
    }

    @Override
    public void put(DAGNode<T> dagNode) {
        dagManager.put(dagNode);
    }

    @Override
    public DAGNode<T> get(T val) {
        return dagManager.get(val);
    }

    @Override
    public DAGNode<T> get(Integer row, T val) {
        return dagManager.get(row, val);
    }

    @Override
    public Map<Integer, Map<T, DAGNode<T>>> getRowVertexMap() {
        return dagManager.getRowVertexMap();
    }

    @Override
    public boolean exist(T val) {
        return dagManager.exist(val);
    }

    @Override
    public Set<DAGNode<T>> getHeadSet() {
        return null;
    }

    @Override
    public Map<T, DAGNode<T>> getVertexMap() {
        return dagManager.getVertexMap();
    }



    @Override
    public Map<T, DAGNode<T>> getRevertMap() {
        return dagManager.getRevertMap();
    }

    @Override
    public List<DAGNode<T>> getOrderedList() {
        return dagManager.getOrderedList();
    }

    @Override
    public DAGNode<T> getByRevertMap(T val) {
        return dagManager.getByRevertMap(val);
    }

    @Override
    public void rebuild(Set<DAGNode<T>> headSet) {
        dagManager.rebuild(headSet);
    }

    public void rebuild(boolean isForce) {
        if (isInit && !isForce) {
            return;
        }
        String serializeJson = getCacheService().get(getCacheKey());
        // When the cache holds nothing under the key, the current manager is kept and isInit is
        // still set.
        if (EmptyUtil.isNotEmpty(serializeJson)) {
            DagManagerSerializer<T> objectDagManagerSerializer = new DagManagerSerializer<>();
            dagManager = objectDagManagerSerializer.deserialize(serializeJson);
        }
        isInit = true;
    }

    public void rebuild() {
       rebuild(false);
    }

    private String getCacheKey() {
        return serializeKey;
    }

    public void batchCacheHandle() {
        DagManagerSerializer<T> serializer = new DagManagerSerializer<>();
        // The cast needs the wrapped manager to be a DAGManager, as the constructor creates; any
        // other IDAGManager set through setDagManager throws ClassCastException here.
        String cacheStr = serializer.serialize((DAGManager) dagManager);
        getCacheService().put(getCacheKey(), cacheStr);
        getCacheService().batchCommit();
    }

    @Override
    public void destroy() {
        getCacheService().remove(getCacheKey());
    }

    public IDAGManager<T> getDagManager() {
        return dagManager;
    }

    public void setDagManager(IDAGManager<T> dagManager) {
        this.dagManager = dagManager;
    }

    public String getSerializeKey() {
        return serializeKey;
    }

    public void setSerializeKey(String serializeKey) {
        this.serializeKey = serializeKey;
    }

    private IFpmPageCacheService getCacheService() {
        // Created lazily and named by serializeKey as it is at that moment; a later
        // setSerializeKey changes the key used by get, put and remove but not the service's name.
        cacheService = cacheService == null ? new FpmPageCacheService(serializeKey) : cacheService;
        return cacheService;
    }
}
