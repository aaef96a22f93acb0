/*
 * Registers a single password encoder bean that is BCrypt-based and also typed as the user
 * module's encoder.
 */
package ch.horizon.security;

import ch.horizon.core.common.annotation.GeneratedExclude;
import ch.horizon.security.encoder.BackendUserPasswordEncoder;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@GeneratedExclude
public class SecurityBaseConfig {

    /**
     * Code that injects either the Spring type or the user module's type gets this same instance.
     */
    @Bean
    public BackendUserPasswordEncoder passwordEncoder() {
        return new BackendUserPasswordEncoder();
    }
}
