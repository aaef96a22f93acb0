/*
 * Configures Spring Data JPA to find repositories only under the user repository package, backed
 * by BaseRepositoryJpaSpec, and entities only under the user model package.
 */
package ch.horizon.user.config;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;

import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@Configuration
@EnableJpaRepositories(
    basePackages = "ch.horizon.user.repository",
    repositoryBaseClass = BaseRepositoryJpaSpec.class)
@EntityScan(basePackages = "ch.horizon.user.model")
public class UserDbConfiguration {}
