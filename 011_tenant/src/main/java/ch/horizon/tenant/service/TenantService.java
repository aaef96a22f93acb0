/*
 * Manages tenant records on top of the shared entity service. Saves and deletes pass the demo
 * write check first, and deletes announce themselves through a Spring event before the row goes.
 * Registration builds a new active tenant with a random UUID identifier. Queries use the
 * repository and specification set returned by the two overrides at the end.
 */
package ch.horizon.tenant.service;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.tenant.domain.TenantSearch;
import ch.horizon.tenant.event.TenantDeletingEvent;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.model.TenantStatus;
import ch.horizon.tenant.model.TenantType;
import ch.horizon.tenant.repository.TenantRepository;
import ch.horizon.tenant.specification.TenantSpecifications;

import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TenantService extends BaseEntityService<Tenant, TenantSearch> {

    private final TenantRepository tenantRepository;
    private final TenantSpecifications tenantSpecifications;
    private final ApplicationEventPublisher eventPublisher;

    public TenantService(
            TenantRepository tenantRepository,
            TenantSpecifications tenantSpecifications,
            ApplicationEventPublisher eventPublisher
    ) {
        this.tenantRepository = tenantRepository;
        this.tenantSpecifications = tenantSpecifications;
        this.eventPublisher = eventPublisher;
    }

    /**
     * The write check runs first, so a refusal comes before any listener is told or any row
     * changes.
     */
    @Transactional
    @Override
    public void deleteEntity(Tenant tenant) {
        // Check if deletion is allowed
        DemoAccess.checkWriteAllowed();

        // Published before the delete and inside the same transaction, so listeners still see the
        // stored tenant and their work rolls back with it if the delete fails.
        eventPublisher.publishEvent(new TenantDeletingEvent(this, tenant));
        super.deleteEntity(tenant);
        // Flushing sends the delete to the database now, so constraint errors surface inside this
        // method rather than at commit.
        getBaseRepository().flush();
    }

    public Optional<Tenant> findByIdentifier(String identifier) {
        return tenantRepository.findByIdentifier(identifier);
    }

    @Transactional
    @Override
    public void saveEntity(Tenant tenant) {
        // Check if write operations are allowed
        DemoAccess.checkWriteAllowed();

        // Runs before the base save, so a tenant changed away from BUSINESS is stored with its
        // legal name and tax ID cleared.
        normalizeBusinessDetails(tenant);
        super.saveEntity(tenant);
    }

    @Transactional
    public Tenant createTenantForRegistration(String userName, TenantType type, @Nullable String companyName) {
        // Check if write operations are allowed
        DemoAccess.checkWriteAllowed();

        // A blank name counts as missing: a company name of spaces fails here just like null.
        if (type == TenantType.BUSINESS && (companyName == null || companyName.isBlank())) {
            throw new IllegalArgumentException("Company name is required for business tenants.");
        }

        Tenant tenant = new Tenant();
        tenant.setType(type);

        String tenantName;
        // Business tenants take the company name as both display name and legal name, and every
        // other type is named after the registering user.
        if (type == TenantType.BUSINESS) {
            tenantName = companyName;
            tenant.setLegalName(companyName);
        } else {
            tenantName = userName;
        }
        tenant.setName(tenantName);
        tenant.setIdentifier(generateTenantIdentifier());
        tenant.setStatus(TenantStatus.ACTIVE);

        normalizeBusinessDetails(tenant);

        // Saved straight through the repository rather than through saveEntity, and the saved
        // instance is returned.
        return tenantRepository.save(tenant);
    }

    private void normalizeBusinessDetails(@Nullable Tenant tenant) {
        if (tenant != null && !TenantType.BUSINESS.equals(tenant.getType())) {
            tenant.setLegalName(null);
            tenant.setTaxId(null);
        }
    }

    private String generateTenantIdentifier() {
        return UUID.randomUUID().toString();
    }

    @Override
    protected BaseRepository<Tenant> getBaseRepository() {
        return tenantRepository;
    }

    @Override
    protected BaseSpecifications<Tenant, TenantSearch> getBaseSpecifications() {
        return tenantSpecifications;
    }
}
