/*
 * Declares company data access on top of the base repository, adding a lookup of one company by
 * tenant id and exact name.
 */
package ch.horizon.partner.repository;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.partner.model.Company;

import java.util.Optional;

/**
 * Interface for database operations on companies
 */
public interface CompanyJpaRepository extends BaseRepository<Company> {

    Optional<Company> findByTenantIdAndName(Long tenantId, String name);
}
