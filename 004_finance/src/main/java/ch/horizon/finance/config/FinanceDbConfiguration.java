/*
 * Enables the JPA repositories in the finance repository package with BaseRepositoryJpaSpec as
 * their base class, and scans the finance model package for entities.
 */
package ch.horizon.finance.config;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;

import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@Configuration
@EnableJpaRepositories(
		basePackages = "ch.horizon.finance.repository",
		repositoryBaseClass = BaseRepositoryJpaSpec.class
)
@EntityScan(basePackages = "ch.horizon.finance.model")
public class FinanceDbConfiguration {
}
