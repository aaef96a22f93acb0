package ch.horizon.finance;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/** Slice test configuration: finance entities and repositories plus the user and tenant tables they point at. */
@SpringBootApplication
@EntityScan(basePackages = {"ch.horizon.finance.model", "ch.horizon.user.model", "ch.horizon.tenant.model"})
@EnableJpaRepositories(basePackages = "ch.horizon.finance.repository", repositoryBaseClass = BaseRepositoryJpaSpec.class)
class FinanceTestApplication {
}
