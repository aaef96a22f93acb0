package ch.horizon.partner.config;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;

import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * This class describes the DB configuration for the partner module
 */
@Configuration
@EnableJpaRepositories(
        basePackages = "ch.horizon.partner.repository",
        repositoryBaseClass = BaseRepositoryJpaSpec.class
)
@EntityScan(basePackages = "ch.horizon.partner.model")
public class PartnerDbConfiguration {
}
