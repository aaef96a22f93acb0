package ch.horizon.partner.repository;

/**
 * Interface for database operations on companies.
 */
public interface CompanyRepository extends CompanyJpaRepository {
}
