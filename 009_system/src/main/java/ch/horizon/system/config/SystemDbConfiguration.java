/*
 * Enables Spring Data JPA repositories in the system repository package, built on the
 * BaseRepositoryJpaSpec base class, and scans the system model package for entity classes.
 */
package ch.horizon.system.config;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;

import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@Configuration
@EnableJpaRepositories(basePackages = "ch.horizon.system.repository", repositoryBaseClass = BaseRepositoryJpaSpec.class)
@EntityScan(basePackages = "ch.horizon.system.model")
public class SystemDbConfiguration {
}
