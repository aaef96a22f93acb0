/*
 * Turns on JPA auditing and registers the bean that names the auditor, so audit fields are filled
 * from the injected CurrentUserProvider.
 */
package ch.horizon.security;

import ch.horizon.core.common.annotation.GeneratedExclude;
import ch.horizon.core.data.base.util.CurrentUserProvider;
import ch.horizon.user.model.User;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.domain.AuditorAware;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;

@Configuration
@EnableJpaAuditing(auditorAwareRef = "auditorProvider")
@GeneratedExclude
public class SecurityAuditingConfig {

    /**
     * This method's name is the bean name that auditorAwareRef above points to, so renaming it
     * breaks the auditing link.
     */
    @Bean
    public AuditorAware<User> auditorProvider(CurrentUserProvider<User> currentUserProvider) {
        return new SpringSecurityAuditorAware(currentUserProvider);
    }
}
