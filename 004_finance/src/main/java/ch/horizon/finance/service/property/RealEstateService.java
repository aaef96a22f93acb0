/*
 * Persistence and search service for RealEstate records, built on a generic audited base service.
 * It supplies that base with the tenant provider, the real-estate repository and the search
 * specifications. Before a save, it replaces the entity's owner with the reference that
 * TenantReferenceResolver returns, using PersonaService.
 */
package ch.horizon.finance.service.property;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.finance.domain.property.RealEstateSearch;
import ch.horizon.finance.model.property.RealEstate;
import ch.horizon.finance.repository.property.RealEstateRepository;
import ch.horizon.finance.service.TenantReferenceResolver;
import ch.horizon.finance.service.persona.PersonaService;
import ch.horizon.finance.specification.property.RealEstateSpecifications;
import ch.horizon.user.model.User;

import org.springframework.stereotype.Service;

@Service
public class RealEstateService extends BaseEntityAuditSecurityService<User, RealEstate, RealEstateSearch> {

    private final PersonaService personaService;
    private final RealEstateRepository repository;
    private final RealEstateSpecifications specifications;

    public RealEstateService(
            RealEstateRepository repository,
            RealEstateSpecifications specifications,
            TenantProvider tenantProvider,
            PersonaService personaService) {
        super(tenantProvider);
        this.personaService = personaService;
        this.repository = repository;
        this.specifications = specifications;
    }

    @Override
    protected void prepareEntityForSave(RealEstate entity) {
        // Runs in the save path, so the owner that is stored is always the resolved reference
        // rather than the value the caller set.
        entity.setOwner(TenantReferenceResolver.resolve(entity.getOwner(), personaService));
    }

    @Override
    protected BaseRepository<RealEstate> getBaseRepository() {
        // Together with getBaseSpecifications, this hands the base class the repository and query
        // specifications it works with.
        return repository;
    }

    @Override
    protected BaseSpecifications<RealEstate, RealEstateSearch> getBaseSpecifications() {
        return specifications;
    }
}
