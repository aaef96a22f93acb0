/*
 * Enforces request limits with one Bucket4j token bucket per plan and identity, held in a Caffeine
 * cache whose entries expire after one plan period without use. Public account actions and CSP
 * reports are charged against a per-client and a shared global budget under one lock, and account
 * actions then against their own plan. The number of cached identities is capped; at the cap new
 * identities are refused while known ones keep their buckets. Refusals are
 * RateLimitExceededException with a retry delay in whole seconds.
 */
package ch.horizon.core.service.security.ratelimit;

import ch.horizon.core.data.base.exception.RateLimitExceededException;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Ticker;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.Bucket;
import io.github.bucket4j.ConsumptionProbe;
import io.github.bucket4j.EstimationProbe;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.stereotype.Service;

@Service
public class RateLimitService {

    private static final int MAX_KEY_LENGTH = 512;
    private final Cache<String, Bucket> cache;
    private final int maximumIdentities;
    /**
     * Reentrant because admit takes it again while checkPublicAccountAction or checkCspReport
     * already holds it.
     */
    private final ReentrantLock admissionLock = new ReentrantLock();

    public RateLimitService() {
        this(10_000, Ticker.systemTicker());
    }

    /**
     * Takes the identity cap and the clock Caffeine uses for expiry; the cache has no size bound
     * of its own, so admit enforces the cap.
     */
    RateLimitService(int maximumIdentities, Ticker ticker) {
        if (maximumIdentities < 1) throw new IllegalArgumentException("Rate-limit capacity must be positive");
        this.maximumIdentities = maximumIdentities;
        this.cache = Caffeine.newBuilder().ticker(ticker).expireAfter(new RateLimitBucketExpiry()).build();
    }

    public void checkPublicAccountAction(String key, RateLimitPlan plan, String clientAddress) {
        if (!plan.isPublicAccountAction()) throw new IllegalArgumentException("Expected a public account action");
        admissionLock.lock();
        try {
            // Client and global tokens are taken before the plan bucket is checked, so a request
            // refused by the plan bucket has already spent them.
            checkClientBudget(clientAddress, RateLimitPlan.ACCOUNT_ACTION_IP, RateLimitPlan.ACCOUNT_ACTION_GLOBAL);
            checkRateLimit(key, plan);
        } finally {
            admissionLock.unlock();
        }
    }

    public void checkCspReport(String clientAddress) {
        admissionLock.lock();
        try {
            checkClientBudget(clientAddress, RateLimitPlan.CSP_REPORT_IP, RateLimitPlan.CSP_REPORT_GLOBAL);
        } finally {
            admissionLock.unlock();
        }
    }

    private void checkClientBudget(String clientAddress, RateLimitPlan clientPlan, RateLimitPlan globalPlan) {
        Bucket global = getBucket("all", globalPlan);
        // The global budget is only estimated here and charged after the client bucket accepts, so
        // a client over its own limit uses no shared token; the lock held by callers keeps the
        // estimate valid until consume.
        EstimationProbe estimate = global.estimateAbilityToConsume(1);
        if (!estimate.canBeConsumed()) throw exceeded(estimate.getNanosToWaitForRefill());
        checkRateLimit(clientAddress, clientPlan);
        consume(global);
    }

    public void checkRateLimit(String key, RateLimitPlan plan) {
        consume(getBucket(key, plan));
    }

    private Bucket getBucket(String key, RateLimitPlan plan) {
        if (key == null || key.isBlank() || key.length() > MAX_KEY_LENGTH) {
            throw new IllegalArgumentException("Invalid rate-limit identity");
        }
        String identity = plan.isPublicAccountAction() ? key.strip().toLowerCase(Locale.ROOT) : key;
        String cacheKey = plan.name() + ":" + identity;
        Bucket bucket = cache.getIfPresent(cacheKey);
        if (bucket == null) bucket = admit(cacheKey, plan);
        return bucket;
    }

    private void consume(Bucket bucket) {
        ConsumptionProbe probe = bucket.tryConsumeAndReturnRemaining(1);
        if (!probe.isConsumed()) throw exceeded(probe.getNanosToWaitForRefill());
    }

    private RateLimitExceededException exceeded(long nanosToWait) {
        // Wait time is truncated to whole seconds but never below one, e.g. 1.9 s gives 1 and 300
        // ms gives 1.
        return new RateLimitExceededException(Math.max(1, TimeUnit.NANOSECONDS.toSeconds(nanosToWait)));
    }

    private Bucket admit(String key, RateLimitPlan plan) {
        admissionLock.lock();
        try {
            // Another thread may have created the same bucket between the caller's lookup and this lock.
            Bucket existing = cache.getIfPresent(key);
            if (existing != null) return existing;
            // Runs pending expirations first, so estimatedSize does not count buckets that have
            // already expired.
            cache.cleanUp();
            // Under the default cap, once 10,000 identities are cached, each new identity is
            // refused with a 60-second delay.
            if (cache.estimatedSize() >= maximumIdentities) throw new RateLimitExceededException(60);
            // The bucket starts full and regains its whole capacity at once at the end of each
            // period, not gradually.
            Bucket bucket = Bucket.builder()
                    .addLimit(Bandwidth.builder()
                            .capacity(plan.getCapacity())
                            .refillIntervally(plan.getCapacity(), plan.getPeriod())
                            .build())
                    .build();
            cache.put(key, bucket);
            return bucket;
        } finally {
            admissionLock.unlock();
        }
    }
}
