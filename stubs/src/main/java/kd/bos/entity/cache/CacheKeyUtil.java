/* Stand-in for the platform's CacheKeyUtil: the parts of cache keys (the account) and the page cache timeout. */
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    /** Seconds a page cache entry lives. */
    public static final int PAGE_CACHE_TIMEOUT_SECONDS = 3600;

    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }

    public static int getPageCacheKeyTimeout() {
        return PAGE_CACHE_TIMEOUT_SECONDS;
    }
}
