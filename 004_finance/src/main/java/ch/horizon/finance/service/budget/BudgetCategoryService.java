/*
 * Persists tenant-scoped budget categories by passing each save and delete, with its parent
 * reference, to BudgetReferenceService after a demo-mode write check, and mapping that service's
 * exceptions to BusinessValidationException keys. The inherited base service handles reads through
 * the repository and specifications returned at the bottom. After a save, the new id comes from
 * the returned node, but the tenant comes from the current tenant context, not from the result.
 * Batch save and delete copy the collection and call the single-item method for each element
 * inside one transaction.
 */
package ch.horizon.finance.service.budget;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.data.base.service.BaseEntityAuditSecurityService;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.budget.BudgetCategorySearch;
import ch.horizon.finance.dto.budget.BudgetCategoryNode;
import ch.horizon.finance.model.budget.BudgetCategory;
import ch.horizon.finance.repository.budget.BudgetCategoryRepository;
import ch.horizon.finance.specification.budget.BudgetCategorySpecifications;
import ch.horizon.user.model.User;

import jakarta.persistence.EntityNotFoundException;

import java.util.Collection;
import java.util.List;

import org.springframework.dao.ConcurrencyFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/** Persistence and demo-mode boundary for the tenant-scoped budget categories. */
@Service
@Transactional(readOnly = true)
public class BudgetCategoryService extends BaseEntityAuditSecurityService<User, BudgetCategory, BudgetCategorySearch> {

    private final BudgetCategoryRepository repository;
    private final BudgetCategorySpecifications specifications;
    /**
     * All category writes in this class are delegated here.
     */
    private final BudgetReferenceService references;

    public BudgetCategoryService(BudgetCategoryRepository repository,
            BudgetCategorySpecifications specifications, TenantProvider tenant, BudgetReferenceService references) {
        super(tenant);
        this.repository = repository;
        this.specifications = specifications;
        this.references = references;
    }

    @Override
    @Transactional
    public void saveEntity(BudgetCategory entity) {
        // Checked outside the try, so a demo-mode refusal is not mapped to a validation key.
        DemoAccess.checkWriteAllowed();
        try {
            // A null parent is passed as a null parent id; otherwise only the parent's id is sent.
            BudgetCategoryNode saved = references.saveCategory(entity.getId(), entity.getVersion(), entity.getName(),
                    entity.getUsage(), entity.getParent() == null ? null : entity.getParent().getId(),
                    entity.getIcon());
            entity.setId(saved.id());
            // The tenant is taken from the current context; when there is none, orElseThrow raises
            // EntityNotFoundException, which the catch below reports as "validation.reference".
            entity.setTenantId(getCurrentTenantId().orElseThrow(EntityNotFoundException::new));
        } catch (IllegalArgumentException exception) {
            throw validation(exception);
        } catch (ConcurrencyFailureException exception) {
            // Covers optimistic-locking failures on the version passed above, among other
            // concurrency failures.
            throw new BusinessValidationException("conflict");
        } catch (EntityNotFoundException exception) {
            throw new BusinessValidationException("validation.reference");
        }
    }

    @Override
    @Transactional(isolation = Isolation.SERIALIZABLE)
    public void deleteEntity(BudgetCategory entity) {
        DemoAccess.checkWriteAllowed();
        try {
            references.deleteCategory(entity.getId(), entity.getVersion());
        } catch (IllegalArgumentException exception) {
            throw validation(exception);
        } catch (ConcurrencyFailureException exception) {
            throw new BusinessValidationException("conflict");
        } catch (EntityNotFoundException exception) {
            throw new BusinessValidationException("validation.reference");
        }
    }

    @Transactional(isolation = Isolation.SERIALIZABLE)
    public void deleteEntities(Collection<BudgetCategory> entities) {
        DemoAccess.checkWriteAllowed();
        // Copies the collection first; a null collection or element throws NullPointerException
        // before any delete runs.
        List.copyOf(entities).forEach(this::deleteEntity);
    }

    @Override
    @Transactional
    protected void saveEntities(Collection<BudgetCategory> entities) {
        DemoAccess.checkWriteAllowed();
        // Each element is saved in turn within this method's transaction, so a failure stops the
        // remaining saves.
        List.copyOf(entities).forEach(this::saveEntity);
    }

    /**
     * Removes the 16-character prefix "budget.category.", so "budget.category.x" becomes "x"; a
     * null message, or one without the prefix, becomes "validation.name".
     */
    private BusinessValidationException validation(IllegalArgumentException exception) {
        String key = exception.getMessage();
        return new BusinessValidationException(key != null && key.startsWith("budget.category.")
                ? key.substring("budget.category.".length()) : "validation.name");
    }

    @Override
    protected BaseRepository<BudgetCategory> getBaseRepository() {
        return repository;
    }

    @Override
    protected BaseSpecifications<BudgetCategory, BudgetCategorySearch> getBaseSpecifications() {
        return specifications;
    }

}
