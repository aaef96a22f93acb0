/*
 * Boots the smallest application the customer tests need. It scans components from this package,
 * imports the customer database configuration and widens entity scanning to the user and tenant
 * model packages.
 */
package ch.horizon.customer;

import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.customer.config.CustomerDbConfiguration;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.user.model.User;

import java.util.Optional;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * Test configuration for the customer slice: its repositories, plus the User and Tenant entities
 * the audit columns point at. The current tenant is always tenant 1.
 */
@SpringBootApplication
@Import(CustomerDbConfiguration.class)
@EntityScan(basePackageClasses = {User.class, Tenant.class})
public class CustomerTestApplication {

    @Bean
    TenantProvider tenantProvider() {
        // A fixed tenant 1 makes tenant filtering predictable in every test.
        return () -> Optional.of(1L);
    }
}
