/*
 * Registers the tenant repositories with BaseRepositoryJpaSpec as their base implementation and
 * scans the tenant model package for entities, so that Tenant is mapped.
 */
package ch.horizon.tenant.config;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;

import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@Configuration
@EnableJpaRepositories(basePackages = "ch.horizon.tenant.repository", repositoryBaseClass = BaseRepositoryJpaSpec.class)
@EntityScan(basePackages = {"ch.horizon.tenant.model"})
public class TenantDbConfiguration {
}
