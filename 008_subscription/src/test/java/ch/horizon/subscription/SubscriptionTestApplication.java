package ch.horizon.subscription;

import ch.horizon.core.config.CoreConfig;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;

/**
 * Test configuration: the subscription and tenant slices as the program joins them, with the core
 * clock.
 */
@SpringBootConfiguration
@ComponentScan({"ch.horizon.subscription", "ch.horizon.tenant"})
@Import(CoreConfig.class)
public class SubscriptionTestApplication {
}
