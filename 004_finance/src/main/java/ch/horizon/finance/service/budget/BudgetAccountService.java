/*
 * Persists budget accounts by handing each save and delete to BudgetReferenceService after a
 * demo-mode write check, then turning that service's exceptions into BusinessValidationException
 * keys. Reads and searches stay with the inherited base service, which reaches the data through
 * the repository and specifications returned by the two getters. A save copies the id and tenant
 * that come back onto the caller's entity. The batch methods copy the collection and run each item
 * through the single-item method, so every item gets the same check and exception mapping.
 */
package ch.horizon.finance.service.budget;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.budget.BudgetAccountSearch;
import ch.horizon.finance.model.budget.BudgetAccount;
import ch.horizon.finance.repository.budget.BudgetAccountRepository;
import ch.horizon.finance.specification.budget.BudgetAccountSpecifications;
import ch.horizon.user.model.User;

import jakarta.persistence.EntityNotFoundException;

import java.util.Collection;
import java.util.List;

import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/** Persistence and demo-mode boundary for budget accounts. */
@Service
@Transactional(readOnly = true)
public class BudgetAccountService extends BaseEntityAuditSecurityService<User, BudgetAccount, BudgetAccountSearch> {

    private final BudgetAccountRepository repository;
    private final BudgetAccountSpecifications specifications;
    /**
     * Every write in this class goes through this service, not through the repository directly.
     */
    private final BudgetReferenceService references;

    public BudgetAccountService(BudgetAccountRepository repository, BudgetAccountSpecifications specifications,
            TenantProvider tenant, BudgetReferenceService references) {
        super(tenant);
        this.repository = repository;
        this.specifications = specifications;
        this.references = references;
    }

    @Override
    @Transactional
    public void saveEntity(BudgetAccount entity) {
        // Runs before the try, so a demo-mode refusal propagates as thrown instead of being mapped
        // to a validation key.
        DemoAccess.checkWriteAllowed();
        try {
            // The version goes along with the id, so a ConcurrencyFailureException raised here,
            // such as a stale-version failure, is reported as "conflict" below.
            var saved = references.saveAccount(entity.getId(), entity.getVersion(), entity.getName(),
                    entity.getDescription(), entity.getIcon());
            // Copies the id and tenant from the saved result back onto the caller's entity, so the
            // caller sees the values the save produced.
            entity.setId(saved.getId());
            entity.setTenantId(saved.getTenantId());
        } catch (IllegalArgumentException exception) {
            // Rejected input is turned into a client key by validation() below.
            throw validation(exception);
        } catch (ConcurrencyFailureException exception) {
            throw new BusinessValidationException("conflict");
        } catch (EntityNotFoundException exception) {
            throw new BusinessValidationException("validation.reference");
        }
    }

    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    public void deleteEntity(BudgetAccount entity) {
        // The delete runs under SERIALIZABLE isolation, the strictest level, so it does not
        // interleave with concurrent writes that would change the outcome.
        DemoAccess.checkWriteAllowed();
        try {
            references.deleteAccount(entity.getId(), entity.getVersion());
        } catch (IllegalArgumentException exception) {
            throw validation(exception);
        } catch (ConcurrencyFailureException exception) {
            throw new BusinessValidationException("conflict");
        } catch (EntityNotFoundException exception) {
            throw new BusinessValidationException("validation.reference");
        }
    }

    @Transactional(isolation = Isolation.SERIALIZABLE)
    public void deleteEntities(Collection<BudgetAccount> entities) {
        DemoAccess.checkWriteAllowed();
        // List.copyOf takes a snapshot of the collection and throws NullPointerException if the
        // collection or any element is null; every item then runs inside this method's
        // transaction.
        List.copyOf(entities).forEach(this::deleteEntity);
    }

    @Override
    @Transactional
    protected void saveEntities(Collection<BudgetAccount> entities) {
        DemoAccess.checkWriteAllowed();
        List.copyOf(entities).forEach(this::saveEntity);
    }

    /**
     * Strips the 15-character prefix "budget.account." from the exception message, so a message
     * "budget.account.x" becomes the key "x"; a null message, or one without that prefix, falls
     * back to "validation.name".
     */
    private BusinessValidationException validation(IllegalArgumentException exception) {
        String key = exception.getMessage();
        return new BusinessValidationException(key != null && key.startsWith("budget.account.")
                ? key.substring("budget.account.".length()) : "validation.name");
    }

    /**
     * Used by the inherited base methods for reads.
     */
    @Override
    protected BaseRepository<BudgetAccount> getBaseRepository() {
        return repository;
    }

    @Override
    protected BaseSpecifications<BudgetAccount, BudgetAccountSearch> getBaseSpecifications() {
        return specifications;
    }

}
