/*
 * Wraps a DAGVisit built over the given manager and forwards every traversal and lookup to it. All
 * instances share one distributed sessionless cache region, created once in the static block. Each
 * instance builds its entry keys from a millisecond timestamp and records them in cacheKeySet, so
 * destroy removes exactly those. The no-argument constructor leaves every field null until the
 * setters fill them; calling a visit method first throws NullPointerException.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;

public class CacheDAGVisit<T> implements IDAGVisit<T>, Serializable  {

    private IDAGVisit<T> dagVisit;
    private Set<String> cacheKeySet;
    /**
     * Static, so it is shared by all instances and is not part of any instance's state; setCache
     * replaces it for every instance.
     */
    private static DistributeSessionlessCache cache;

    private  String serializeKey;

    static {
        CacheFactory cacheFactory = CacheFactory.getCommonCacheFactory();
        cache = cacheFactory.getDistributeSessionlessCache("CacheDAGVisit");
    }

    public CacheDAGVisit() {}

    public CacheDAGVisit(IDAGManager<T> dagManager) {
        dagVisit = new DAGVisit<>(dagManager);
        serializeKey = System.currentTimeMillis() + "";
        cacheKeySet = new HashSet<>();
        cacheVertexMap();
    }

    @Override
    public void addNodeVisitListener(DAGNodeVisitListener<T> nodeVisitListener) {
        dagVisit.addNodeVisitListener(nodeVisitListener);
    }

    @Override
    public void visitNode(DAGNode<T> startNode, boolean isFirstVisit) {
        dagVisit.visitNode(startNode, isFirstVisit);
    }

    @Override
    public void orderVisitNode(DAGNode<T> startNode) {
        dagVisit.orderVisitNode(startNode);
    }

    @Override
    public void orderVisitNode(DAGNode<T> startNode, boolean ignoreCurrentNode) {
        dagVisit.orderVisitNode(startNode, ignoreCurrentNode);
    }

    @Override
    public void visitAllNodes(boolean isFirstVisit) {
        dagVisit.visitAllNodes(isFirstVisit);
    }

    @Override
    public void visitAllNodesByRowParallel(boolean isFirstVisit) {
        dagVisit.visitAllNodesByRowParallel(isFirstVisit);
    }

    @Override
    public DAGNode<T> get(T val) {
        return dagVisit.get(val);

    }

    private void cacheVertexMap() {

    }

    /**
     * Stores the entry's string list under its key in the shared cache, using the page cache
     * timeout from CacheKeyUtil as expiry.
     */
    private void addCacheField(Map.Entry<String, List<String>> next) {
        cache.addList(next.getKey(), next.getValue().toArray(new String[0]), CacheKeyUtil.getPageCacheKeyTimeout());
    }

    /**
     * Buckets a key by remainder of ten: a hash of 23 gives 3. Java's remainder keeps the sign of
     * the hash, so a hash of -23 gives -3.
     */
    private int getVertexMapIndex(T key) {
        int hashCode = key.hashCode();
        return hashCode % 10;
    }

    /**
     * A key K and bucket 3 give "K#3". Each key is recorded in cacheKeySet for destroy, so the set
     * holds at most one key per bucket value.
     */
    private String getVertexMapCacheKey(T key) {
        int vertexMapIndex = getVertexMapIndex(key);
        final String currCacheKey = String.format("%s#%s", serializeKey, vertexMapIndex);
        cacheKeySet.add(currCacheKey);
        return currCacheKey;
    }

    public IDAGVisit<T> getDagVisit() {
        return dagVisit;
    }

    public void setDagVisit(IDAGVisit<T> dagVisit) {
        this.dagVisit = dagVisit;
    }

    public Set<String> getCacheKeySet() {
        return cacheKeySet;
    }

    public void setCacheKeySet(Set<String> cacheKeySet) {
        this.cacheKeySet = cacheKeySet;
    }

    public static DistributeSessionlessCache getCache() {
        return cache;
    }

    public static void setCache(DistributeSessionlessCache cache) {
        CacheDAGVisit.cache = cache;
    }

    public String getSerializeKey() {
        return serializeKey;
    }

    public void setSerializeKey(String serializeKey) {
        this.serializeKey = serializeKey;
    }

    @Override
    public void destroy() {
        // Removes only the keys recorded in cacheKeySet; when none were recorded, the array passed
        // is empty.
        cache.remove(cacheKeySet.toArray(new String[0]));

    }
}
