/*
 * Spring Boot configuration for the module's integration tests, scanning all of ch.horizon and
 * adding the beans that the tests need from outside: a password encoder, a current-user provider
 * and a product identity. RegistrationServiceTest, TwoFactorServiceTest and UserServiceTest start
 * from it.
 */
package ch.horizon.user;

import ch.horizon.core.common.ProductIdentity;
import ch.horizon.core.data.base.util.CurrentUserProvider;
import ch.horizon.user.encoder.UserPasswordEncoder;
import ch.horizon.user.model.User;

import java.util.Optional;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Core, tenant, subscription and user as the program joins them. The password encoder and the
 * current user come from the security part, which builds on this one, so they are stood in here.
 */
@SpringBootApplication(scanBasePackages = "ch.horizon")
public class UserTestApplication {

    @Bean
    PasswordEncoderStandIn passwordEncoder() {
        return new PasswordEncoderStandIn();
    }

    @Bean
    CurrentUserProvider<User> currentUserProvider() {
        // Always reports no signed-in user, so services run without a current user.
        return Optional::empty;
    }

    @Bean
    ProductIdentity productIdentity() {
        return () -> "Horizon";
    }

    /**
     * Both a BCryptPasswordEncoder and a UserPasswordEncoder, so it can be injected wherever
     * either type is needed.
     */
    static class PasswordEncoderStandIn extends BCryptPasswordEncoder implements UserPasswordEncoder {
        PasswordEncoderStandIn() {
            // Strength 4 is the lowest BCrypt allows, which keeps hashing in tests fast.
            super(4);
        }
    }
}
