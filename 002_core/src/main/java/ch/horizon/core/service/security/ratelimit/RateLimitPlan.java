/*
 * Rate-limit budgets, each a bucket capacity and the period over which that many requests are
 * allowed, e.g. REGISTRATION permits 3 per hour per identity.
 */
package ch.horizon.core.service.security.ratelimit;

import java.time.Duration;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum RateLimitPlan {
    REGISTRATION(3, Duration.ofHours(1)),
    ACCOUNT_ACTION_IP(20, Duration.ofMinutes(5)),
    ACCOUNT_ACTION_GLOBAL(100, Duration.ofMinutes(1)),
    PASSWORD_RESET(1, Duration.ofMinutes(1)),
    RESEND_ACTIVATION(1, Duration.ofMinutes(1)),
    LOGIN_ATTEMPT(5, Duration.ofMinutes(5)),
    LOGIN_IP_ATTEMPT(20, Duration.ofMinutes(5)),
    TWO_FACTOR_VERIFY(5, Duration.ofMinutes(5)),
    ACCOUNT_REAUTHENTICATION(5, Duration.ofMinutes(5)),
    CSP_REPORT_IP(20, Duration.ofMinutes(1)),
    CSP_REPORT_GLOBAL(100, Duration.ofMinutes(1)),
    PRIVACY_SELF_SERVICE_REQUEST(1, Duration.ofDays(1));

    private final int capacity;
    private final Duration period;

    /**
     * Only these three plans are accepted by RateLimitService.checkPublicAccountAction, and only
     * they get their identity key stripped and lowercased.
     */
    public boolean isPublicAccountAction() {
        return this == PASSWORD_RESET || this == RESEND_ACTIVATION || this == REGISTRATION;
    }
}
