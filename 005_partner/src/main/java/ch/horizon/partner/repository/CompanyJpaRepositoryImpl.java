package ch.horizon.partner.repository;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.partner.model.Company;
import ch.horizon.partner.model.Company_;

import jakarta.persistence.EntityManager;

import java.util.Optional;

/**
 * Implementation of Jpa Specification (JPA query specification) for the database operations on a company
 */
public class CompanyJpaRepositoryImpl extends BaseRepositoryJpaSpec<Company> implements CompanyJpaRepository {

    /**
     * Constructor for CompanyJpaRepositoryImpl that passes the Company class and EntityManager to the base implementation
     *
     * @param em Entity manager class
     */
    public CompanyJpaRepositoryImpl(EntityManager em) {
        // The entity class tells the base implementation which type its queries target.
        super(Company.class, em);
    }

    @Override
    public Optional<Company> findByTenantIdAndName(Long tenantId, String name) {
        // Both conditions must hold, so a same-named company of another tenant is never returned;
        // the name match is exact equality.
        return findOneBy((root, query, cb) ->
                cb.and(
                        cb.equal(root.get(Company_.tenantId), tenantId),
                        cb.equal(root.get(Company_.name), name)
                )
        );
    }
}
