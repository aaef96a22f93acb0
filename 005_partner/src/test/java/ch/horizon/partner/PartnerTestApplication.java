/*
 * Serves as the Spring Boot configuration that the JPA test slice finds by searching up from the
 * test packages, adding the partner database setup and the user and tenant entities.
 */
package ch.horizon.partner;

import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.partner.config.PartnerDbConfiguration;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.user.model.User;

import java.util.Optional;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * Test configuration for the partner slice: its repositories, plus the User and Tenant entities
 * the audit columns point at. The current tenant is always tenant 1.
 */
@SpringBootApplication
@Import(PartnerDbConfiguration.class)
@EntityScan(basePackageClasses = {User.class, Tenant.class})
public class PartnerTestApplication {

    @Bean
    TenantProvider tenantProvider() {
        // A lambda suffices because TenantProvider has a single abstract method; this one never
        // returns empty.
        return () -> Optional.of(1L);
    }
}
