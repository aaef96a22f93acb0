package ch.horizon.tenant;

import ch.horizon.tenant.config.TenantDbConfiguration;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

/**
 * Test configuration for the tenant slice: its repositories with the project's base class.
 */
@SpringBootApplication
@Import(TenantDbConfiguration.class)
public class TenantTestApplication {
}
