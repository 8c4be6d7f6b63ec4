/*
 * A named page cache: string values under string keys, kept between requests of one page session.
 */
package kd.tmc.fpm.business.cache;

public interface IFpmPageCacheService {

    String get(String key);

    /** Puts a value; it becomes visible to other readers once batchCommit runs. */
    void put(String key, String value);

    void remove(String key);

    /** Writes every value put since the last commit to the shared cache. */
    void batchCommit();
}
