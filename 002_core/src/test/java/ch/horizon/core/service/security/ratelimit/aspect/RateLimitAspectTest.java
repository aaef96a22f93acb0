/*
 * Runs RateLimitAspect around a proxied bean in a minimal Spring context, with the real
 * RateLimitService and a fixed current user. It checks that an annotated method runs only when its
 * key expression resolves and its budget allows. It also checks that the current user's id is used
 * even where a parameter has the same name.
 */
package ch.horizon.core.service.security.ratelimit.aspect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.horizon.core.data.base.exception.RateLimitExceededException;
import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.data.base.util.CurrentUserProvider;
import ch.horizon.core.service.security.ratelimit.RateLimitPlan;
import ch.horizon.core.service.security.ratelimit.RateLimitService;
import ch.horizon.core.service.security.ratelimit.annotation.RateLimited;

import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

@SpringJUnitConfig(RateLimitAspectTest.Config.class)
class RateLimitAspectTest {

    @Configuration
    @EnableAspectJAutoProxy
    @Import({RateLimitAspect.class, RateLimitService.class, Guarded.class})
    static class Config {
        @Bean
        CurrentUserProvider<BaseEntity> currentUserProvider() {
            // Every call sees the same user, id 42.
            return () -> Optional.of(new BaseEntity() {
                @Override
                public Long getId() {
                    return 42L;
                }

                @Override
                public String getLabel() {
                    return "user";
                }
            });
        }
    }

    static class Guarded {
        /**
         * Counts how often a method body actually ran, to show that rejected calls never reach it.
         */
        private int calls;

        @RateLimited(key = "#email", plan = RateLimitPlan.PASSWORD_RESET)
        public void resetPassword(String email) {
            calls++;
        }

        @RateLimited(key = "#currentUserId", plan = RateLimitPlan.TWO_FACTOR_VERIFY)
        public void verify(String currentUserId) {
            calls++;
        }

        /**
         * This key expression uses a type reference; the test expects it to be refused before the
         * method runs.
         */
        @RateLimited(key = "T(java.lang.System).getenv()", plan = RateLimitPlan.LOGIN_ATTEMPT)
        public void typeReference() {
            calls++;
        }

        public int calls() {
            return calls;
        }
    }

    @Autowired
    Guarded guarded;

    @Autowired
    RateLimitService rateLimitService;

    @Test
    void exceededOrUnresolvableKeysStopTheMethodBeforeItRuns() {
        guarded.resetPassword("a@x.ch");
        // Spaces and case are normalised, so this repeats the first key and is refused.
        assertThrows(RateLimitExceededException.class, () -> guarded.resetPassword(" A@X.ch "));
        assertThrows(IllegalArgumentException.class, () -> guarded.resetPassword(" "));
        // The literal text null is refused like a key that does not resolve.
        assertThrows(IllegalArgumentException.class, () -> guarded.resetPassword("null"));
        assertThrows(IllegalArgumentException.class, () -> guarded.typeReference());
        // Only the first call reached the method body.
        assertEquals(1, guarded.calls());
    }

    @Test
    void currentUserIdReplacesAParameterOfTheSameName() {
        for (int i = 0; i < 5; i++) {
            // The argument is ignored: all five calls are charged to the key 42.
            guarded.verify("spoofed-" + i);
        }
        // The next check for 42 fails, which shows that the aspect charged that key and not the
        // spoofed arguments.
        assertThrows(RateLimitExceededException.class,
                () -> rateLimitService.checkRateLimit("42", RateLimitPlan.TWO_FACTOR_VERIFY));
    }
}
