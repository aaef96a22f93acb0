/*
 * Provides company CRUD by plugging the company repository and the company search specifications
 * into the generic audited, secured base service, which receives the tenant provider. The base
 * class calls the two overridden hooks, one to get the repository for persistence and one to get
 * the specifications that turn a CompanySearch into a query.
 */
package ch.horizon.partner.service;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.partner.domain.CompanySearch;
import ch.horizon.partner.model.Company;
import ch.horizon.partner.repository.CompanyRepository;
import ch.horizon.partner.specification.CompanySpecifications;
import ch.horizon.user.model.User;

import org.springframework.stereotype.Service;

/**
 * Implements a CRUD service for companies.
 */
@Service
public class CompanyService extends BaseEntityAuditSecurityService<User, Company, CompanySearch> {

    private final CompanyRepository companyRepository;
    private final CompanySpecifications companySpecifications;

    public CompanyService(
            CompanyRepository companyRepository,
            CompanySpecifications companySpecifications,
            TenantProvider tenantProvider
    ) {
        // The tenant provider goes to the base service; this class keeps no reference of its own
        // to it.
        super(tenantProvider);
        this.companyRepository = companyRepository;
        this.companySpecifications = companySpecifications;
    }

    @Override
    protected BaseRepository<Company> getBaseRepository() {
        return this.companyRepository;
    }

    @Override
    protected BaseSpecifications<Company, CompanySearch> getBaseSpecifications() {
        return this.companySpecifications;
    }
}
