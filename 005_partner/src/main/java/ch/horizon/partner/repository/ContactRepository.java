package ch.horizon.partner.repository;

/**
 * Interface for database operations on contacts.
 */
public interface ContactRepository extends ContactJpaRepository {

    /**
     * True when any contact of the tenant already uses this email.
     */
    boolean existsByTenantIdAndEmail(Long tenantId, String email);
}
