/*
 * Runs before each call to a method annotated with RateLimited and evaluates the annotation's key
 * as a SpEL expression against the call's arguments and the current user's id. The resulting
 * string goes to RateLimitService. Plans flagged as public account actions also pass the client
 * address, or "unknown" when no ClientAddressProvider bean exists. Both providers are looked up on
 * each call through ObjectProvider, so the aspect still works when either bean is absent. A key
 * that resolves to null, blank or the text "null" stops the call with IllegalArgumentException
 * before the target method runs.
 */
package ch.horizon.core.service.security.ratelimit.aspect;

import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.data.base.util.CurrentUserProvider;
import ch.horizon.core.service.security.ratelimit.ClientAddressProvider;
import ch.horizon.core.service.security.ratelimit.RateLimitService;
import ch.horizon.core.service.security.ratelimit.annotation.RateLimited;

import java.util.Optional;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;
import org.springframework.stereotype.Component;

@Aspect
@Component
@Order(RateLimitAspect.ORDER)
public class RateLimitAspect {

    /**
     * Sits 100 steps below the highest precedence, so advice with a lower order value runs before
     * this check.
     */
    public static final int ORDER = Ordered.HIGHEST_PRECEDENCE + 100;

    private final RateLimitService rateLimitService;
    private final ObjectProvider<CurrentUserProvider<?>> currentUserProvider;
    private final ObjectProvider<ClientAddressProvider> clientAddressProvider;
    private final ExpressionParser parser = new SpelExpressionParser();

    public RateLimitAspect(RateLimitService rateLimitService,
                           ObjectProvider<CurrentUserProvider<?>> currentUserProvider,
                           ObjectProvider<ClientAddressProvider> clientAddressProvider) {
        this.rateLimitService = rateLimitService;
        this.currentUserProvider = currentUserProvider;
        this.clientAddressProvider = clientAddressProvider;
    }

    @Before("@annotation(rateLimited)")
    public void checkRateLimit(JoinPoint joinPoint, RateLimited rateLimited) {
        String key = resolveKey(joinPoint, rateLimited.key());
        // Blank, empty, and literal "null" keys are rejected.
        if (key == null || key.isBlank() || "null".equalsIgnoreCase(key)) {
            throw new IllegalArgumentException(
                    "Rate limit key resolved to null or empty for method: " + joinPoint.getSignature().toShortString());
        }
        if (rateLimited.plan().isPublicAccountAction()) {
            ClientAddressProvider provider = clientAddressProvider.getIfAvailable();
            rateLimitService.checkPublicAccountAction(key, rateLimited.plan(),
                    provider == null ? "unknown" : provider.getClientAddress());
        } else {
            rateLimitService.checkRateLimit(key, rateLimited.plan());
        }
    }

    private String resolveKey(JoinPoint joinPoint, String expressionString) {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        Object[] args = joinPoint.getArgs();
        String[] parameterNames = signature.getParameterNames();

        // The read-only data binding context allows variables and property reads but not type
        // references, constructors or bean lookups.
        SimpleEvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().build();
        if (parameterNames != null && args != null) {
            // Binds each argument under its parameter name, so a key of "#email" reads the email
            // argument. Taking the minimum of both lengths keeps mismatched arrays from indexing
            // out of bounds.
            for (int i = 0; i < Math.min(parameterNames.length, args.length); i++) {
                context.setVariable(parameterNames[i], args[i]);
            }
        }

        // This is only set when a user entity with an id is present. Otherwise "#currentUserId"
        // evaluates to null, which checkRateLimit then rejects.
        currentUserId().ifPresent(currentUserId -> context.setVariable("currentUserId", currentUserId));

        try {
            Object value = parser.parseExpression(expressionString).getValue(context);
            return value == null ? null : value.toString();
        } catch (Exception ex) {
            // Parse and evaluation errors are wrapped so that callers see the same exception type
            // as for an empty key.
            throw new IllegalArgumentException("Rate limit key expression could not be evaluated", ex);
        }
    }

    private Optional<Long> currentUserId() {
        CurrentUserProvider<?> provider = currentUserProvider.getIfAvailable();
        if (provider == null) {
            return Optional.empty();
        }
        // Empty when there is no user or the user is not a BaseEntity.
        return provider.get()
                .filter(BaseEntity.class::isInstance)
                .map(BaseEntity.class::cast)
                .map(BaseEntity::getId);
    }
}
