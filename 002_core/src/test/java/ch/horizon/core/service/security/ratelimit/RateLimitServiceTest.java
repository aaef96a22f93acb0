/*
 * Exercises RateLimitService with a hand-driven clock and small tables. It covers per-identity
 * budgets per plan, the refusal of new identities while the tracking table is full, key
 * normalisation and validation, and the extra per-client budgets of public account actions and CSP
 * reports.
 */
package ch.horizon.core.service.security.ratelimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.horizon.core.data.base.exception.RateLimitExceededException;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class RateLimitServiceTest {

    @Test
    void capacityPerIdentityAndFullTableRefusesNewIdentitiesUntilTheirPlanPeriodExpires() {
        AtomicLong nanos = new AtomicLong();
        // The clock is a counter the test advances by hand, and the table holds two identities, so
        // a third must wait for an entry to expire.
        RateLimitService service = new RateLimitService(2, nanos::get);
        for (int i = 0; i < 5; i++) {
            service.checkRateLimit("alice", RateLimitPlan.LOGIN_ATTEMPT);
        }
        RateLimitExceededException exceeded = assertThrows(RateLimitExceededException.class,
                () -> service.checkRateLimit("alice", RateLimitPlan.LOGIN_ATTEMPT));
        // The retry hint lies between one second and the five-minute login window.
        assertTrue(exceeded.getRetryAfterSeconds() >= 1 && exceeded.getRetryAfterSeconds() <= 300);
        // Bob takes the second and last slot in the table.
        service.checkRateLimit("bob", RateLimitPlan.PRIVACY_SELF_SERVICE_REQUEST);

        // With alice and bob filling the table, carol is refused at once with a 60-second hint.
        assertEquals(60, assertThrows(RateLimitExceededException.class,
                () -> service.checkRateLimit("carol", RateLimitPlan.LOGIN_ATTEMPT)).getRetryAfterSeconds());

        // Five minutes on, alice's bucket has expired, bob's one-day bucket has not.
        nanos.addAndGet(Duration.ofMinutes(5).plusSeconds(1).toNanos());
        // Alice's expired entry frees a slot for carol.
        service.checkRateLimit("carol", RateLimitPlan.LOGIN_ATTEMPT);
        // Bob and carol now fill the table again, so dave is refused.
        assertThrows(RateLimitExceededException.class, () -> service.checkRateLimit("dave", RateLimitPlan.LOGIN_ATTEMPT));
    }

    @Test
    void publicAccountActionsNormaliseKeysAndChargeTheClientBudgetEvenWhenRejected() {
        RateLimitService service = new RateLimitService();
        for (int i = 0; i < 3; i++) {
            // Spaces and case are normalised, so these three calls and the next one share one
            // bucket.
            service.checkPublicAccountAction(" Alice@X ", RateLimitPlan.REGISTRATION, "10.0.0.1");
        }
        assertThrows(RateLimitExceededException.class,
                () -> service.checkPublicAccountAction("alice@x", RateLimitPlan.REGISTRATION, "10.0.0.1"));
        // The rejected call spent the fourth of 20 per-address tokens.
        for (int i = 0; i < 16; i++) {
            // Three accepted calls, one rejected call and these sixteen bring the address to its
            // budget of 20.
            service.checkPublicAccountAction("user" + i + "@x", RateLimitPlan.PASSWORD_RESET, "10.0.0.1");
        }
        // The address budget is spent, although other@x has never been seen.
        assertThrows(RateLimitExceededException.class,
                () -> service.checkPublicAccountAction("other@x", RateLimitPlan.PASSWORD_RESET, "10.0.0.1"));
        // A different address has its own budget.
        service.checkPublicAccountAction("other@x", RateLimitPlan.PASSWORD_RESET, "10.0.0.2");

        // LOGIN_ATTEMPT is refused as a plan for public account actions.
        assertThrows(IllegalArgumentException.class,
                () -> service.checkPublicAccountAction("a@x", RateLimitPlan.LOGIN_ATTEMPT, "10.0.0.3"));
        assertThrows(IllegalArgumentException.class, () -> service.checkRateLimit(" ", RateLimitPlan.LOGIN_ATTEMPT));
        // A blank key and a 513-character key are both rejected.
        assertThrows(IllegalArgumentException.class,
                () -> service.checkRateLimit("k".repeat(513), RateLimitPlan.LOGIN_ATTEMPT));
    }

    @Test
    void clientsOverTheirOwnLimitDoNotUseUpTheGlobalBudget() {
        RateLimitService service = new RateLimitService();
        // One client sends 100 reports, and only its first 20 pass; the rejected 80 must not count
        // against the shared budget.
        for (int i = 0; i < 100; i++) {
            try {
                service.checkCspReport("10.0.0.1");
            } catch (RateLimitExceededException ignored) {
                // only the first 20 pass
            }
        }
        // Four more clients use 20 each, so together with client 1 exactly 100 reports have
        // passed.
        for (int client = 2; client <= 5; client++) {
            for (int i = 0; i < 20; i++) {
                service.checkCspReport("10.0.0." + client);
            }
        }
        // The sixth client is refused because the shared budget is used up by accepted reports
        // alone.
        assertThrows(RateLimitExceededException.class, () -> service.checkCspReport("10.0.0.6"));
    }
}
