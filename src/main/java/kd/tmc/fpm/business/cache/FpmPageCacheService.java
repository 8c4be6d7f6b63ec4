/*
 * Page cache of the fund plan pages, kept in the platform's distributed cache. Keys are prefixed
 * with the cache name, so two pages never see each other's values. Values put are buffered until
 * batchCommit writes them in one go; get reads the buffer first.
 */
package kd.tmc.fpm.business.cache;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class FpmPageCacheService implements IFpmPageCacheService, Serializable {

    private static final long serialVersionUID = 1L;
    private static final String REGION = "tmc-fpm-pagecache";
    /** 页面缓存有效期（秒） */
    private static final int TIMEOUT_SECONDS = 2 * 60 * 60;

    private String name;
    private final Map<String, String> uncommitted = new LinkedHashMap<>(8);

    /** For rebuilding a serialized service; the name is set afterwards. */
    public FpmPageCacheService() {
    }

    public FpmPageCacheService(String name) {
        this.name = name;
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    private String fullKey(String key) {
        return name + "#" + key;
    }

    @Override
    public String get(String key) {
        if (uncommitted.containsKey(key)) {
            return uncommitted.get(key);
        }
        Object value = cache().get(fullKey(key));
        return value == null ? null : value.toString();
    }

    @Override
    public void put(String key, String value) {
        uncommitted.put(key, value);
    }

    @Override
    public void remove(String key) {
        uncommitted.remove(key);
        cache().remove(fullKey(key));
    }

    @Override
    public void batchCommit() {
        DistributeSessionlessCache cache = cache();
        for (Map.Entry<String, String> entry : uncommitted.entrySet()) {
            if (entry.getValue() == null) {
                cache.remove(fullKey(entry.getKey()));
            } else {
                cache.put(fullKey(entry.getKey()), entry.getValue(), TIMEOUT_SECONDS);
            }
        }
        uncommitted.clear();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
