package ch.horizon.subscription.config;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;

import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Database configuration for subscription slice
 * Enables repository scanning for subscription package
 */
@Configuration
@EnableJpaRepositories(basePackages = "ch.horizon.subscription.repository", repositoryBaseClass = BaseRepositoryJpaSpec.class)
@EntityScan(basePackages = { "ch.horizon.subscription.model" })
public class SubscriptionDbConfiguration {

}
