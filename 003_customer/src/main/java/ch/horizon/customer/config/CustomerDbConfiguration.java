/*
 * Registers Spring Data JPA repositories from the customer repository package with
 * BaseRepositoryJpaSpec as their base implementation class, and scans the customer model package
 * for JPA entity classes.
 */
package ch.horizon.customer.config;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;

import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@Configuration
@EnableJpaRepositories(
        basePackages = {
            "ch.horizon.customer.repository",
        },
        repositoryBaseClass = BaseRepositoryJpaSpec.class)
@EntityScan(
        basePackages = {
            "ch.horizon.customer.model",
        })
public class CustomerDbConfiguration {}
