/*
 * Marks a method for a rate-limit check before each call; key is evaluated as an expression per
 * call, and plan selects the limit.
 */
package ch.horizon.core.service.security.ratelimit.annotation;

import ch.horizon.core.service.security.ratelimit.RateLimitPlan;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RateLimited {

    String key();

    RateLimitPlan plan();
}
