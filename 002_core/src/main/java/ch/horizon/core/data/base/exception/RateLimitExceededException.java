package ch.horizon.core.data.base.exception;

import ch.horizon.core.common.annotation.GeneratedExclude;

import lombok.Getter;

/**
 * Raised when an endpoint's rate limit has been breached.
 * Uses the {@code core.validation.rate-limit.exceeded} message key and
 * carries {@link #retryAfterSeconds} so clients can back off.
 */
@Getter
@GeneratedExclude
public class RateLimitExceededException extends BusinessValidationException {

    private final long retryAfterSeconds;

    public RateLimitExceededException(long retryAfterSeconds) {
        // The wait time is passed as the only message parameter for substitution, and it is also
        // kept as a typed long field.
        super("core.validation.rate-limit.exceeded", retryAfterSeconds);
        this.retryAfterSeconds = retryAfterSeconds;
    }
}
