/* Stand-in for the platform's DistributeCacheHAPolicy: availability flags of a distributed cache; one in-memory cache needs neither. */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean failover, boolean balance) {
    }
}
