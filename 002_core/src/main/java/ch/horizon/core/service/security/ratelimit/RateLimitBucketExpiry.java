/*
 * Caffeine expiry policy that gives each rate-limit bucket a lifetime equal to its plan's period,
 * restarted on every create, update and read.
 */
package ch.horizon.core.service.security.ratelimit;

import com.github.benmanes.caffeine.cache.Expiry;

import io.github.bucket4j.Bucket;

final class RateLimitBucketExpiry implements Expiry<String, Bucket> {

    @Override
    public long expireAfterCreate(String key, Bucket value, long currentTime) {
        return retention(key);
    }

    @Override
    public long expireAfterUpdate(String key, Bucket value, long currentTime, long currentDuration) {
        return retention(key);
    }

    @Override
    public long expireAfterRead(String key, Bucket value, long currentTime, long currentDuration) {
        return retention(key);
    }

    private static long retention(String key) {
        // Keys look like PLAN:identity, and only text before the first colon names the plan, so
        // LOGIN_ATTEMPT:2001:db8::1 yields 5 minutes, 300,000,000,000 ns.
        return RateLimitPlan.valueOf(key.substring(0, key.indexOf(':'))).getPeriod().toNanos();
    }
}
