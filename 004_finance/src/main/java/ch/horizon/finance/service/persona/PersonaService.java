/*
 * Saves and deletes Persona records on top of the shared audited, tenant-aware entity service.
 * Saving checks demo write access and validates against today's date from the injected clock. It
 * also drops the target retirement age unless the mode is fixed age, then delegates to the base
 * save. Deleting reloads the persona by id and hands it to the finance deletion service, and a
 * refusal from that service becomes a validation error.
 */
package ch.horizon.finance.service.persona;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.deletion.FinanceDeletionSearch;
import ch.horizon.finance.domain.persona.PersonaSearch;
import ch.horizon.finance.model.pension.RetirementMode;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.persona.PersonaValidation;
import ch.horizon.finance.repository.persona.PersonaRepository;
import ch.horizon.finance.service.deletion.FinanceDeletionService;
import ch.horizon.finance.specification.persona.PersonaSpecifications;
import ch.horizon.user.model.User;

import java.time.Clock;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PersonaService extends BaseEntityAuditSecurityService<User, Persona, PersonaSearch> {

    private final Clock clock;
    private final FinanceDeletionService deletionService;
    private final PersonaRepository repository;
    private final PersonaSpecifications specifications;

    public PersonaService(PersonaRepository repository,
                          PersonaSpecifications specifications,
                          TenantProvider tenantProvider,
                          Clock clock,
                          FinanceDeletionService deletionService) {

        super(tenantProvider);

        this.clock = clock;
        this.deletionService = deletionService;
        this.repository = repository;
        this.specifications = specifications;
    }

    @Override
    @Transactional
    public void saveEntity(Persona person) {
        DemoAccess.checkWriteAllowed();
        Objects.requireNonNull(person, "Person must not be null.");
        // Validation stops at the first failing rule, and its message key is thrown with a leading
        // # as a business validation error.
        PersonaValidation.firstError(person, LocalDate.now(clock)).ifPresent(key -> {
            throw new BusinessValidationException("#" + key);
        });
        // A target age only has meaning in fixed-age mode, so clearing it in other modes keeps a
        // stale age from being stored after the mode changes.
        if (person != null && !RetirementMode.FIXED_AGE.equals(person.getRetirementMode())) {
            person.setTargetRetirementAge(null);
        }
        super.saveEntity(person);
    }

    /**
     * Serializable isolation runs the lookup and the deletion as if no other transaction
     * interleaved with them.
     */
    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    public void deleteEntity(Persona person) {
        DemoAccess.checkWriteAllowed();
        if (person == null || person.getId() == null) {
            throw new IllegalArgumentException("Person is required");
        } else {
            // Reloading by id, rather than using the passed object, makes the deletion act on the
            // stored record, and an unknown id fails with not found.
            Persona owned = getEntity(person.getId()).orElseThrow(() -> new IllegalArgumentException("Person not found"));
            // The deletion search is scoped by tenant id, so a missing tenant context aborts
            // before anything is removed.
            Long tenantId = getCurrentTenantId().orElseThrow(() -> new IllegalStateException("No tenant context"));
            var search = new FinanceDeletionSearch(tenantId);
            search.include(Persona.class, List.of(owned));
            // A false result is reported as the persona still being referenced, using the
            // referenced validation key.
            if (!deletionService.delete(search)) {
                throw new BusinessValidationException("#persona.form.validation.referenced");
            }
        }
    }

    @Override
    protected BaseRepository<Persona> getBaseRepository() {
        return repository;
    }

    @Override
    protected BaseSpecifications<Persona, PersonaSearch> getBaseSpecifications() {
        return specifications;
    }
}
