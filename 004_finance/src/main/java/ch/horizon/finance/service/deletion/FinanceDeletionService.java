/*
 * Deletes a caller-selected set of tenant finance rows inside the caller's transaction, or refuses
 * and returns false. delete runs fixed phases over the nodes list. It checks that every seed id
 * belongs to the tenant, widens a copied selection with rows owned by selected aggregates, and
 * refuses if any unselected row still references a selected one. It then nulls the listed edges
 * between rows that will be deleted and bulk-deletes each type in list order. Every phase shares
 * that one copied FinanceDeletionSearch: includeOwned grows it, and the later phases only read it.
 */
package ch.horizon.finance.service.deletion;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.deletion.FinanceDeletionSearch;
import ch.horizon.finance.model.budget.Budget;
import ch.horizon.finance.model.budget.BudgetAccount;
import ch.horizon.finance.model.budget.BudgetCategory;
import ch.horizon.finance.model.budget.BudgetCategory_;
import ch.horizon.finance.model.budget.BudgetItem;
import ch.horizon.finance.model.budget.BudgetItem_;
import ch.horizon.finance.model.budget.Budget_;
import ch.horizon.finance.model.cashflow.CashflowDefinition_;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.cashflow.EmploymentIncome_;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.cashflow.RecurringStream_;
import ch.horizon.finance.model.pension.PensionFundConfiguration_;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.plan.FinancialGoal_;
import ch.horizon.finance.model.plan.FinancialPlan;
import ch.horizon.finance.model.portfolio.AssetAllocationEntry;
import ch.horizon.finance.model.portfolio.AssetAllocationEntry_;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot_;
import ch.horizon.finance.model.portfolio.PortfolioTransaction;
import ch.horizon.finance.model.portfolio.PortfolioTransaction_;
import ch.horizon.finance.model.portfolio.Portfolio_;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionEvent;
import ch.horizon.finance.model.projection.ProjectionEvent_;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionPortfolio_;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.model.projection.ProjectionRealEstate_;
import ch.horizon.finance.model.projection.ProjectionTargetAllocation;
import ch.horizon.finance.model.projection.ProjectionTargetAllocation_;
import ch.horizon.finance.model.projection.Projection_;
import ch.horizon.finance.model.property.RealEstate;
import ch.horizon.finance.model.property.RealEstate_;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.simulation.ScenarioAssetParameter;
import ch.horizon.finance.model.simulation.ScenarioAssetParameter_;
import ch.horizon.finance.model.tax.TaxContext;
import ch.horizon.finance.model.tax.TaxContext_;
import ch.horizon.finance.repository.budget.BudgetAccountRepository;
import ch.horizon.finance.repository.budget.BudgetCategoryRepository;
import ch.horizon.finance.repository.budget.BudgetItemRepository;
import ch.horizon.finance.repository.budget.BudgetRepository;
import ch.horizon.finance.repository.cashflow.EmploymentIncomeRepository;
import ch.horizon.finance.repository.cashflow.RecurringStreamRepository;
import ch.horizon.finance.repository.persona.PersonaRepository;
import ch.horizon.finance.repository.plan.FinancialGoalRepository;
import ch.horizon.finance.repository.plan.FinancialPlanRepository;
import ch.horizon.finance.repository.portfolio.AssetAllocationEntryRepository;
import ch.horizon.finance.repository.portfolio.PortfolioRepository;
import ch.horizon.finance.repository.portfolio.PortfolioSnapshotRepository;
import ch.horizon.finance.repository.portfolio.PortfolioTransactionRepository;
import ch.horizon.finance.repository.projection.ProjectionEventRepository;
import ch.horizon.finance.repository.projection.ProjectionPortfolioRepository;
import ch.horizon.finance.repository.projection.ProjectionRealEstateRepository;
import ch.horizon.finance.repository.projection.ProjectionRepository;
import ch.horizon.finance.repository.projection.ProjectionTargetAllocationRepository;
import ch.horizon.finance.repository.property.RealEstateRepository;
import ch.horizon.finance.repository.simulation.ScenarioAssetParameterRepository;
import ch.horizon.finance.repository.simulation.ScenarioRepository;
import ch.horizon.finance.repository.tax.TaxContextRepository;
import ch.horizon.finance.specification.deletion.FinanceDeletionReference;
import ch.horizon.finance.specification.deletion.FinanceDeletionSpecifications;

import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.IllegalTransactionStateException;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Removes a tenant-scoped finance inventory in id batches.
 * <p>
 * Both resolution and mutation run inside the caller's writable serializable transaction. Deletion is
 * refused while rows outside the selection still reference a selected row.
 */
@Service
public class FinanceDeletionService {

    /**
     * Used both as the page size when loading rows and as the chunk size for bulk deletes. For
     * example, 600 ids are deleted in chunks of 250, 250 and 100.
     */
    private static final int BATCH_SIZE = 250;

    /**
     * Flushed and cleared between phases and after each delete batch, because deleteAllByIdInBatch
     * does not go through the loaded entities.
     */
    private final EntityManager entityManager;
    /**
     * List order drives every phase, and above all the delete order. Each type comes before the
     * types it references, so BudgetItem precedes Budget, BudgetAccount and BudgetCategory, and
     * Persona comes last. A new node must be inserted before every type it points at.
     */
    private final List<FinanceDeletionNode<?>> nodes;

    /**
     * Builds the fixed node inventory. In each node, at most one reference marked asOwner drives
     * expansion. A reference given a callback also has its edge nulled on the selected rows before
     * they are deleted.
     */
    public FinanceDeletionService(
        EntityManager entityManager,
        EmploymentIncomeRepository employmentIncomeRepository,
        RecurringStreamRepository recurringStreamRepository,
        ProjectionEventRepository projectionEventRepository,
        ProjectionRealEstateRepository projectionRealEstateRepository,
        ProjectionTargetAllocationRepository projectionTargetAllocationRepository,
        ProjectionPortfolioRepository projectionPortfolioRepository,
        AssetAllocationEntryRepository assetAllocationEntryRepository,
        PortfolioSnapshotRepository portfolioSnapshotRepository,
        ScenarioAssetParameterRepository scenarioAssetParameterRepository,
        ProjectionRepository projectionRepository,
        FinancialPlanRepository financialPlanRepository,
        ScenarioRepository scenarioRepository,
        PersonaRepository personaRepository,
        PortfolioRepository portfolioRepository,
        FinancialGoalRepository financialGoalRepository,
        PortfolioTransactionRepository portfolioTransactionRepository,
        RealEstateRepository realEstateRepository,
        TaxContextRepository taxContextRepository,
        BudgetRepository budgetRepository,
        BudgetAccountRepository budgetAccountRepository,
        BudgetCategoryRepository budgetCategoryRepository,
        BudgetItemRepository budgetItemRepository
    ) {
        this.entityManager = entityManager;
        // Unmarked references only guard against retained rows. Marking one asOwner makes that
        // relation pull its rows into the selection whenever its target is selected.
        nodes = List.of(
            new FinanceDeletionNode<>(BudgetItem.class, budgetItemRepository, List.of(
                new FinanceDeletionReference<BudgetItem>(BudgetItem_.budget).asOwner(),
                new FinanceDeletionReference<>(BudgetItem_.account),
                new FinanceDeletionReference<>(BudgetItem_.category)), false),
            new FinanceDeletionNode<>(Budget.class, budgetRepository,
                List.of(new FinanceDeletionReference<Budget>(Budget_.personas)), false),
            new FinanceDeletionNode<>(BudgetAccount.class, budgetAccountRepository, List.of(), false),
            new FinanceDeletionNode<>(BudgetCategory.class, budgetCategoryRepository,
                List.of(new FinanceDeletionReference<BudgetCategory>(category -> category.setParent(null), BudgetCategory_.parent)), false),
            new FinanceDeletionNode<>(EmploymentIncome.class, employmentIncomeRepository, List.of(
                new FinanceDeletionReference<EmploymentIncome>(EmploymentIncome_.definition, CashflowDefinition_.projection).asOwner(),
                new FinanceDeletionReference<>(EmploymentIncome_.definition, CashflowDefinition_.persona),
                new FinanceDeletionReference<>(EmploymentIncome_.definition, CashflowDefinition_.targetProjectionPortfolio),
                new FinanceDeletionReference<>(EmploymentIncome_.pensionFundConfiguration, PensionFundConfiguration_.targetProjectionPortfolio)), false),
            new FinanceDeletionNode<>(RecurringStream.class, recurringStreamRepository, List.of(
                new FinanceDeletionReference<RecurringStream>(RecurringStream_.definition, CashflowDefinition_.projection).asOwner(),
                new FinanceDeletionReference<>(RecurringStream_.definition, CashflowDefinition_.persona),
                new FinanceDeletionReference<>(RecurringStream_.definition, CashflowDefinition_.targetProjectionPortfolio)), false),
            new FinanceDeletionNode<>(FinancialGoal.class, financialGoalRepository, List.of(
                new FinanceDeletionReference<FinancialGoal>(FinancialGoal_.definition, CashflowDefinition_.projection).asOwner(),
                new FinanceDeletionReference<>(FinancialGoal_.definition, CashflowDefinition_.persona),
                new FinanceDeletionReference<>(FinancialGoal_.definition, CashflowDefinition_.targetProjectionPortfolio)), false),
            // scenario-owned events may lack a tenant
            new FinanceDeletionNode<>(ProjectionEvent.class, projectionEventRepository, List.of(
                new FinanceDeletionReference<ProjectionEvent>(ProjectionEvent_.scenario).asOwner(),
                new FinanceDeletionReference<>(ProjectionEvent_.persona)), true),
            new FinanceDeletionNode<>(ProjectionRealEstate.class, projectionRealEstateRepository, List.of(
                new FinanceDeletionReference<ProjectionRealEstate>(ProjectionRealEstate_.projection).asOwner(),
                new FinanceDeletionReference<>(ProjectionRealEstate_.realEstate),
                new FinanceDeletionReference<>(ProjectionRealEstate_.reinvestmentPortfolio)), false),
            new FinanceDeletionNode<>(ProjectionTargetAllocation.class, projectionTargetAllocationRepository, List.of(
                new FinanceDeletionReference<ProjectionTargetAllocation>(ProjectionTargetAllocation_.projection).asOwner()), false),
            new FinanceDeletionNode<>(ProjectionPortfolio.class, projectionPortfolioRepository, List.of(
                new FinanceDeletionReference<ProjectionPortfolio>(ProjectionPortfolio_.projection).asOwner(),
                new FinanceDeletionReference<>(ProjectionPortfolio_.portfolio),
                new FinanceDeletionReference<>(ProjectionPortfolio_.persona),
                new FinanceDeletionReference<>(ProjectionPortfolio_.referenceSnapshot),
                new FinanceDeletionReference<ProjectionPortfolio>(member -> member.setLiquidationTargetMember(null), ProjectionPortfolio_.liquidationTargetMember)), false),
            new FinanceDeletionNode<>(AssetAllocationEntry.class, assetAllocationEntryRepository, List.of(
                new FinanceDeletionReference<AssetAllocationEntry>(AssetAllocationEntry_.portfolio).asOwner()), false),
            new FinanceDeletionNode<>(PortfolioSnapshot.class, portfolioSnapshotRepository, List.of(
                new FinanceDeletionReference<PortfolioSnapshot>(PortfolioSnapshot_.portfolio).asOwner()), false),
            new FinanceDeletionNode<>(ScenarioAssetParameter.class, scenarioAssetParameterRepository, List.of(
                new FinanceDeletionReference<ScenarioAssetParameter>(ScenarioAssetParameter_.scenario).asOwner()), false),
            new FinanceDeletionNode<>(Projection.class, projectionRepository, List.of(
                new FinanceDeletionReference<>(Projection_.scenario),
                new FinanceDeletionReference<>(Projection_.financialPlan),
                new FinanceDeletionReference<Projection>(projection -> projection.setPrimaryCashMember(null), Projection_.primaryCashMember),
                new FinanceDeletionReference<>(Projection_.involvedPersonas)), false),
            new FinanceDeletionNode<>(FinancialPlan.class, financialPlanRepository, List.of(), false),
            new FinanceDeletionNode<>(Scenario.class, scenarioRepository, List.of(), false),
            new FinanceDeletionNode<>(PortfolioTransaction.class, portfolioTransactionRepository,
                List.of(new FinanceDeletionReference<>(PortfolioTransaction_.portfolio)), false),
            new FinanceDeletionNode<>(TaxContext.class, taxContextRepository,
                List.of(new FinanceDeletionReference<TaxContext>(TaxContext_.persona)), false),
            new FinanceDeletionNode<>(RealEstate.class, realEstateRepository,
                List.of(new FinanceDeletionReference<RealEstate>(RealEstate_.owner)), false),
            new FinanceDeletionNode<>(Portfolio.class, portfolioRepository,
                List.of(new FinanceDeletionReference<Portfolio>(Portfolio_.personas)), false),
            new FinanceDeletionNode<>(Persona.class, personaRepository, List.of(), false));
    }

    /**
     * Returns the same list instance used by delete. The list was built with List.of, so callers
     * cannot modify it.
     */
    List<FinanceDeletionNode<?>> inventory() {
        return nodes;
    }

    /**
     * MANDATORY makes Spring reject a call that arrives without a surrounding transaction. The
     * explicit check below also rejects read-only transactions and any isolation level other than
     * serializable.
     */
    @Transactional(propagation = Propagation.MANDATORY)
    public boolean delete(FinanceDeletionSearch selection) {
        DemoAccess.checkWriteAllowed();
        // getCurrentTransactionIsolationLevel returns null when no explicit level was set. The
        // equals call then yields false, so a transaction left at the default level is refused
        // too.
        if (!TransactionSynchronizationManager.isActualTransactionActive()
            || TransactionSynchronizationManager.isCurrentTransactionReadOnly()
            || !Integer.valueOf(TransactionDefinition.ISOLATION_SERIALIZABLE).equals(
                TransactionSynchronizationManager.getCurrentTransactionIsolationLevel())) {
            throw new IllegalTransactionStateException("Finance deletion requires a writable SERIALIZABLE transaction");
        }
        // mutate an isolated defensive copy so the caller's selection is never changed
        FinanceDeletionSearch search = selection.copy();
        // Without this check, an unknown type in the selection would match no node and be skipped
        // silently. A selection that only names listed types passes.
        if (!nodes.stream().map(FinanceDeletionNode::type).toList().containsAll(search.types())) {
            throw new IllegalArgumentException("Unsupported finance deletion type");
        }

        // a selected row outside the tenant stops the whole deletion
        for (FinanceDeletionNode<?> node : nodes) {
            // Returning false here leaves the database untouched, since only the private copy has
            // been read so far.
            if (!seedsBelongToTenant(node, search)) {
                return false;
            }
        }

        // expand the complete owned graph before asking for retained references so deleting the
        // finance aggregate can reveal references from any deleted member
        nodes.forEach(node -> includeOwned(node, search));

        // This runs only after expansion, so rows pulled in as owned members count as selected.
        // They cannot block themselves, and unselected rows that point at them can be found.
        for (FinanceDeletionNode<?> node : nodes) {
            if (hasRetainedReference(node, search)) {
                return false;
            }
        }

        // Clears the edges listed with callbacks, such as a category's parent, on the rows about
        // to go. Without this, bulk deletes in list order could hit foreign keys between two rows
        // of the same deleted set.
        nodes.forEach(node -> disconnectInternalReferences(node, search));

        // Flushing writes the nulled edges before the first bulk delete. Clearing detaches the
        // loaded rows so that no stale managed state remains alongside the bulk deletes.
        entityManager.flush();
        entityManager.clear();
        // Runs in list order, so referencing types are removed before the types they point at.
        nodes.forEach(node -> deleteSelected(node, search));
        return true;
    }

    private <T extends BaseEntityAuditSecurity<?>> boolean seedsBelongToTenant(
        FinanceDeletionNode<T> node,
        FinanceDeletionSearch selection
    ) {
        // With no ids of this type selected there is nothing to verify, and the count query is
        // skipped.
        if (selection.ids(node.type()).isEmpty()) {
            return true;
        }
        // Counts only selected ids whose row carries the caller's tenant.
        Specification<T> spec = FinanceDeletionSpecifications.selected(node.type(), selection)
            .and(
                (root, query, builder) -> builder.equal(root.get(BaseEntityAuditSecurity_.tenantId), selection.getTenantId())
            );
        // Equality holds only when every selected id exists and carries the tenant. With 3 ids
        // selected but only 2 matching rows, the result is 2 versus 3, so the check returns false.
        // A missing id fails the same way.
        return node.repository().countBy(spec) == selection.ids(node.type()).size();
    }

    private <T extends BaseEntityAuditSecurity<?>> void includeOwned(
        FinanceDeletionNode<T> node,
        FinanceDeletionSearch selection
    ) {
        // Expansion needs three things: the selection allows it for this type, the node has an
        // owner reference, and the owner's target type has ids selected. The pass runs once in
        // list order, so this only works while no owner target is itself filled by a later
        // expansion.
        if (!selection.expandsOwned(node.type()) || node.owner() == null || selection.ids(node.owner().target()).isEmpty()) {
            return;
        }
        // allowMissingTenant is passed through only here. Seed rows of the same type still have to
        // match the tenant in seedsBelongToTenant.
        Specification<T> spec = FinanceDeletionSpecifications.owned(selection, node.owner(), node.allowMissingTenant());
        // Sorting by id gives the pages a fixed order, so stepping with next() neither skips nor
        // repeats rows.
        Pageable pageable = PageRequest.of(0, BATCH_SIZE, Sort.by("id"));
        while (true) {
            Slice<T> page = node.repository().findAllBy(spec, pageable);
            // Adds each page of owned rows to the copied selection. The later phases then treat
            // those rows as if the caller had selected them.
            selection.include(node.type(), page.getContent());
            if (!page.hasNext()) {
                return;
            }
            pageable = pageable.next();
        }
    }

    private <T extends BaseEntityAuditSecurity<?>> boolean hasRetainedReference(
        FinanceDeletionNode<T> node,
        FinanceDeletionSearch selection
    ) {
        // The count query is skipped when none of the node's references points at a type that has
        // selected ids.
        if (node.references().stream().noneMatch(reference -> !selection.ids(reference.target()).isEmpty())) {
            return false;
        }
        // Matches rows of this type whose references hit a selected id while the row itself is
        // unselected. Any such row would be left with a dangling reference.
        Specification<T> spec = FinanceDeletionSpecifications.references(selection, node.references())
            .and(Specification.not(FinanceDeletionSpecifications.selected(node.type(), selection)));
        // A single retained row is enough to refuse the whole deletion.
        return node.repository().countBy(spec) > 0;
    }

    // the graph is closed before the first delete, so this only severs deleted-to-deleted edges in bounded pages
    private <T extends BaseEntityAuditSecurity<?>> void disconnectInternalReferences(
        FinanceDeletionNode<T> node,
        FinanceDeletionSearch selection
    ) {
        // Returns early when none of this type's rows are selected or the node has no reference
        // with a disconnect callback. Only BudgetCategory, ProjectionPortfolio and Projection have
        // such callbacks.
        if (selection.ids(node.type()).isEmpty()
            || node.references().stream().noneMatch(reference -> reference.disconnect() != null)) {
            return;
        }

        Pageable pageable = PageRequest.of(0, BATCH_SIZE, Sort.by("id"));
        while (true) {
            // Re-runs the same selected-row query for each page. The callbacks only null edge
            // fields, so the selection and the id order stay stable across pages.
            Slice<T> page = node.repository().findAllBy(FinanceDeletionSpecifications.selected(node.type(), selection), pageable);
            for (T entity : page.getContent()) {
                // The entities were loaded inside the transaction and are managed, so each setter
                // change is written by the flush that follows in delete.
                node.references().stream()
                    .filter(reference -> reference.disconnect() != null)
                    .forEach(reference -> reference.disconnect().accept(entity));
            }
            if (!page.hasNext()) {
                return;
            }
            pageable = pageable.next();
        }
    }

    private <T extends BaseEntityAuditSecurity<?>> void deleteSelected(FinanceDeletionNode<T> node, FinanceDeletionSearch selection) {
        // Copies the ids into a list so that subList can cut them into index ranges.
        List<Long> ids = new ArrayList<>(selection.ids(node.type()));
        // The last chunk is cut short at ids.size(). For example, 510 ids give chunks covering 0
        // to 250, 250 to 500 and 500 to 510.
        for (int offset = 0; offset < ids.size(); offset += BATCH_SIZE) {
            node.repository().deleteAllByIdInBatch(ids.subList(offset, Math.min(offset + BATCH_SIZE, ids.size())));
            // Flushing and clearing after each chunk keeps the persistence context from holding
            // rows that the bulk delete has already removed.
            entityManager.flush();
            entityManager.clear();
        }
    }
}
