/*
 * Reads and changes budgets and their line items for the current tenant. Every repository query is
 * narrowed by owned(), so rows of another tenant look the same as missing ones. Write methods call
 * DemoAccess.checkWriteAllowed first. Those acting on an existing budget load it through
 * requireOwned and compare the caller's version in checkVersion. Saving replaces all items: old
 * rows go through the deletion service and new rows are inserted in draft order. Methods that
 * return a budget return a snapshot rebuilt from the budget, its items and looked-up account,
 * category and persona details.
 */
package ch.horizon.finance.service.budget;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.budget.BudgetItemSearch;
import ch.horizon.finance.domain.budget.BudgetSearch;
import ch.horizon.finance.domain.deletion.FinanceDeletionSearch;
import ch.horizon.finance.domain.persona.PersonaSearch;
import ch.horizon.finance.dto.budget.BudgetDraft;
import ch.horizon.finance.dto.budget.BudgetEntry;
import ch.horizon.finance.dto.budget.BudgetOption;
import ch.horizon.finance.dto.budget.BudgetSnapshot;
import ch.horizon.finance.dto.budget.BudgetSummary;
import ch.horizon.finance.model.budget.Budget;
import ch.horizon.finance.model.budget.BudgetFrequency;
import ch.horizon.finance.model.budget.BudgetItem;
import ch.horizon.finance.model.budget.BudgetPreferences;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.persona.Persona_;
import ch.horizon.finance.repository.budget.BudgetItemRepository;
import ch.horizon.finance.repository.budget.BudgetRepository;
import ch.horizon.finance.repository.persona.PersonaRepository;
import ch.horizon.finance.service.deletion.FinanceDeletionService;
import ch.horizon.finance.specification.budget.BudgetItemSpecifications;
import ch.horizon.finance.specification.budget.BudgetSpecifications;
import ch.horizon.finance.specification.persona.PersonaSpecifications;

import jakarta.persistence.EntityNotFoundException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/** Application service for active-tenant budgets. */
@Service
@Transactional(readOnly = true)
public class BudgetService {

    private final BudgetRepository                 budgets;
    private final BudgetItemRepository             items;
    private final BudgetSpecifications             specifications;
    private final BudgetItemSpecifications         itemSpecifications;
    private final BudgetReferenceService           references;
    private final FinanceDeletionService           deletion;
    /**
     * Supplies the tenant id used by owned() and stamped on budgets and items when they are saved.
     */
    private final TenantProvider                   tenant;
    private final PersonaRepository                personas;
    private final PersonaSpecifications            personaSpecifications;

    public BudgetService(BudgetRepository budgets,
                         BudgetItemRepository items,
                         BudgetSpecifications specifications,
                         BudgetItemSpecifications itemSpecifications,
                         BudgetReferenceService references,
                         FinanceDeletionService deletion,
                         TenantProvider tenant,
                         PersonaRepository personas,
                         PersonaSpecifications personaSpecifications) {
        this.budgets = budgets;
        this.items = items;
        this.specifications = specifications;
        this.itemSpecifications = itemSpecifications;
        this.references = references;
        this.deletion = deletion;
        this.tenant = tenant;
        this.personas = personas;
        this.personaSpecifications = personaSpecifications;
    }

    public Page<BudgetSummary> list(String filter, boolean archived, Pageable page) {
        return list(filter, archived, null, page);
    }

    public Page<BudgetSummary> list(String filter, boolean archived, Long personaId, Pageable page) {
        return listByStatus(filter, archived, personaId, page);
    }

    /**
     * The page size is capped at 50 and the sort is always name then id, whatever the request asks
     * for; a request for 200 rows gets pages of 50.
     */
    public Page<BudgetSummary> listByStatus(String filter,
                                            Boolean archived,
                                            Long personaId,
                                            Pageable page) {
        var search = new BudgetSearch();
        search.setFilter(filter);
        search.setArchived(archived);
        search.setPersonaId(personaId);
        var result = budgets.findAllPageBy(owned(specifications.findByCriteria(search)),
                                           PageRequest.of(page.getPageNumber(),
                                                          Math.min(50, page.getPageSize()),
                                                          Sort.by("name", "id")));
        // An empty page needs no persona lookup, so the summary form without labels is returned
        // directly.
        if (result.isEmpty()) {
            return result.map(value -> new BudgetSummary(value.getId(),
                                                         value.getName(),
                                                         value.getReferenceYear(),
                                                         value.isArchived()));
        }
        // A second query reloads this page's budgets with their personas fetched; this local
        // search is separate from the references service field.
        var references = new BudgetSearch();
        references.setIds(result.stream()
                                .map(AbstractBaseEntity::getId)
                                .collect(Collectors.toSet()));
        references.setFetchPersonas(true);
        // labels maps each budget id to that budget's persona labels; a budget missing from the
        // second result falls back to an empty map.
        var labels = budgets.findAllBy(owned(specifications.findByCriteria(references)))
                            .stream()
                            .collect(Collectors.toMap(Budget::getId, this::personLabels));
        return result.map(value -> new BudgetSummary(value.getId(),
                                                     value.getName(),
                                                     value.getReferenceYear(),
                                                     value.isArchived(),
                                                     labels.getOrDefault(value.getId(), Map.of())));
    }

    /**
     * Only personas whose tenant equals the current one are labelled, keyed by persona id.
     */
    private Map<Long, String> personLabels(Budget budget) {
        return budget.getPersonas()
                     .stream()
                     .filter(person -> Objects.equals(person.getTenantId(), currentTenant()))
                     .collect(Collectors.toMap(Persona::getId, Persona::getLabel));
    }

    /**
     * requireOwned runs before rows, so an unknown or foreign id fails without reading any items.
     */
    public BudgetSnapshot load(Long id) {
        var budget = requireOwned(id);
        return snapshot(budget, rows(id));
    }

    /**
     * Runs saveInternal in one serializable transaction; any runtime exception it throws rolls
     * back the whole save, including the already flushed budget row.
     */
    @Transactional(isolation = Isolation.SERIALIZABLE)
    public BudgetSnapshot save(Long id, Integer expectedVersion, BudgetDraft draft) {
        DemoAccess.checkWriteAllowed();
        return saveInternal(id, expectedVersion, draft, false);
    }

    /**
     * copying is true only when called from duplicate, where it lifts the archived-reference rule
     * below so a copy may keep archived accounts and categories.
     */
    private BudgetSnapshot saveInternal(Long id, Integer expectedVersion, BudgetDraft draft, boolean copying) {
        // The draft is validated before any database access.
        BudgetDraftValidator.validate(draft);
        // A null id creates a new budget and skips the version, currency and archive checks, which
        // need a stored row.
        var budget = id == null ? new Budget() : requireOwned(id);
        if (id != null) {
            checkVersion(budget, expectedVersion);
            // An existing budget keeps its currency; a draft with a different one is refused.
            if (budget.getCurrency() != draft.currency()) {
                throw new IllegalArgumentException("budget.validation.currency");
            }
            if (budget.isArchived()) {
                throw new IllegalArgumentException("budget.validation.archived");
            }
        }
        // Previous rows are read before anything changes: they feed the archived-reference rule
        // and are deleted further down.
        var previous = id == null ? List.<BudgetItem>of() : rows(id);
        var accountIds = draft.entries()
                              .stream()
                              .map(BudgetEntry::accountId)
                              .filter(Objects::nonNull)
                              .collect(Collectors.toSet());
        var categoryIds = draft.entries()
                               .stream()
                               .map(BudgetEntry::categoryId)
                               .filter(Objects::nonNull)
                               .collect(Collectors.toSet());
        // Each lookup must return one result per distinct id; a smaller map means some referenced
        // account or category was not found for writing, and the whole save fails.
        var accounts = references.findAccounts(accountIds);
        var categories = references.findCategoriesForWrite(categoryIds);
        if (accounts.size() != accountIds.size() || categories.size() != categoryIds.size()) {
            throw new EntityNotFoundException("budget.validation.reference");
        }
        // Old items are indexed by key so each draft entry can be compared with the stored item of
        // the same key.
        var old = previous.stream()
                          .collect(Collectors.toMap(BudgetItem::getItemKey, value -> value));
        for (var entry : draft.entries()) {
            var existing = old.get(entry.key());
            var account = entry.accountId() == null ? null : accounts.get(entry.accountId());
            var category = entry.categoryId() == null ? null : categories.get(entry.categoryId());
            // A category must support the entry's direction in every case, copying included.
            if (category != null && !category.getUsage()
                                             .supports(entry.direction())) {
                throw new IllegalArgumentException("budget.validation.reference");
            }
            // Outside copying, an archived account or category is allowed only when the stored
            // item with the same key already pointed at that very id. For example, key rent linked
            // to account 7 may stay on 7 once 7 is archived, but may not move to archived account
            // 9, and a new key may not take an archived account at all.
            if (!copying
                    && ((account != null && account.isArchived() && (existing == null || existing.getAccount() == null || !account.getId()
                                                                                                                                  .equals(existing.getAccount()
                                                                                                                                                  .getId()))) || (category != null && (!category.getUsage()
                                                                                                                                                                                                .supports(entry.direction()) || category.isArchived() && (existing == null || existing.getCategory() == null || !category.getId()
                                                                                                                                                                                                                                                                                                                          .equals(existing.getCategory()
                                                                                                                                                                                                                                                                                                                                          .getId())))))) {
                throw new IllegalArgumentException("budget.validation.reference");
            }
        }
        // findPersonas enforces the persona limit and tenant ownership, and its result replaces
        // the previous persona set.
        var selectedPersonas = new HashSet<>(findPersonas(draft.personaIds()));
        budget.setPersonas(selectedPersonas);
        // Every save clears the sample-data flag and stamps the current tenant, on existing
        // budgets as well as new ones.
        budget.setSampleData(false);
        budget.setTenantId(currentTenant());
        budget.setName(draft.name()
                            .trim());
        budget.setReferenceYear(draft.referenceYear());
        budget.setCurrency(draft.currency());
        // revision rises by one on every save, separately from the version that checkVersion
        // compares.
        budget.setRevision(budget.getRevision() + 1);
        // Flushing writes the budget row before the old items are deleted and the new items that
        // reference it are saved.
        budgets.saveAndFlush(budget);
        if (!previous.isEmpty()) {
            // Previous items are removed through the tenant-scoped deletion service; a false
            // result aborts the save and rolls back the flushed budget.
            var selection = new FinanceDeletionSearch(currentTenant());
            selection.include(BudgetItem.class, previous);
            if (!deletion.delete(selection)) {
                throw new IllegalArgumentException("budget.validation.reference");
            }
        }
        // Items are always recreated, never updated in place; position takes the running index, so
        // rows(), which sorts by position, returns them in draft order.
        var replacement = new ArrayList<BudgetItem>();
        for (var entry : draft.entries()) {
            var item = new BudgetItem();
            item.setTenantId(currentTenant());
            item.setBudget(budget);
            item.setItemKey(entry.key());
            item.setParentKey(entry.parentKey());
            item.setGroupItem(entry.group());
            item.setName(entry.name()
                              .trim());
            item.setDirection(entry.direction());
            item.setAmount(entry.amount());
            item.setFrequency(entry.frequency());
            // Group items and monthly items store no payment month, even if the draft carries one.
            item.setPaymentMonth(entry.group() || entry.frequency() == BudgetFrequency.MONTHLY ? null
                    : entry.paymentMonth());
            item.setEstimated(entry.estimated());
            item.setPosition(replacement.size());
            item.setAccount(entry.accountId() == null ? null : accounts.get(entry.accountId()));
            item.setCategory(entry.categoryId() == null ? null : categories.get(entry.categoryId()));
            item.setNote(entry.note());
            replacement.add(item);
        }
        // Flushing sends the inserts now, and the snapshot is built from the new in-memory list
        // rather than a fresh query.
        items.saveAll(replacement);
        items.flush();
        return snapshot(budget, replacement);
    }

    @Transactional(isolation = Isolation.SERIALIZABLE)
    public BudgetSnapshot updatePreferences(Long id, int expectedVersion, BudgetPreferences preferences) {
        DemoAccess.checkWriteAllowed();
        var budget = requireOwned(id);
        checkVersion(budget, expectedVersion);
        if (budget.isArchived()) {
            throw new IllegalArgumentException("budget.validation.archived");
        }
        var entries = rows(id);
        // The snapshot passed in still holds the stored preferences, against which the validator
        // decides whether the affordability check runs.
        BudgetPreferencesValidator.validate(preferences, snapshot(budget, entries));
        // Only categories returned by the write lookup count as owned here.
        var ownedCategories = references.findCategoriesForWrite(preferences.categoryAreas()
                                                                           .keySet())
                                        .keySet();
        for (var mapping : preferences.categoryAreas()
                                      .entrySet()) {
            // A category not found for writing is tolerated only when the stored preferences
            // already map it to the same area. For example, with 5 stored as A, a request keeping
            // 5 as A passes, while a request setting 5 to B fails as not found.
            if (!ownedCategories.contains(mapping.getKey()) && budget.getPreferences()
                                                                     .categoryAreas()
                                                                     .get(mapping.getKey())
                    != mapping.getValue()) {
                throw new EntityNotFoundException("budget.validation.reference");
            }
        }
        // Only owned categories are stored, so an unchanged mapping tolerated above is dropped
        // from the saved preferences.
        budget.setPreferences(new BudgetPreferences(preferences.allocations(),
                                                    preferences.householdType(),
                                                    preferences.categoryAreas()
                                                               .entrySet()
                                                               .stream()
                                                               .filter(entry -> ownedCategories.contains(entry.getKey()))
                                                               .collect(java.util.stream.Collectors.toMap(java.util.Map.Entry::getKey,
                                                                                                          java.util.Map.Entry::getValue))));
        // Changing preferences also clears the sample-data flag and raises the revision.
        budget.setSampleData(false);
        budget.setRevision(budget.getRevision() + 1);
        budgets.saveAndFlush(budget);
        // The returned snapshot reuses the items read before the update, since this method leaves
        // them unchanged.
        return snapshot(budget, entries);
    }

    @Transactional(isolation = Isolation.SERIALIZABLE)
    public BudgetSnapshot duplicate(Long id, int expectedVersion, String name, int year) {
        DemoAccess.checkWriteAllowed();
        // Passing null persona ids makes the copy keep the source budget's personas.
        return duplicate(id, expectedVersion, name, year, null);
    }

    @Transactional(isolation = Isolation.SERIALIZABLE)
    public BudgetSnapshot duplicate(Long id, int expectedVersion, String name, int year, Set<Long> personaIds) {
        DemoAccess.checkWriteAllowed();
        // The source must be owned and at the caller's version, even though the source itself is
        // not modified.
        var budget = requireOwned(id);
        checkVersion(budget, expectedVersion);
        // The copy starts from the source's draft as rebuilt by snapshot, so item keys, amounts,
        // payment months and references carry over.
        var source = snapshot(budget, rows(id)).draft();
        // A null id with copying set creates a new budget that may keep archived references; name,
        // year and, if given, personas come from the caller.
        var copied = saveInternal(null, null,
                                  new BudgetDraft(name, year, source.currency(), source.entries(),
                                                  personaIds == null ? source.personaIds() : personaIds),
                                  true);
        // Preferences are not part of the draft, so they are copied onto the new budget
        // afterwards, which raises its revision a second time and flushes again.
        var target = requireOwned(copied.id());
        target.setPreferences(budget.getPreferences());
        target.setRevision(target.getRevision() + 1);
        budgets.saveAndFlush(target);
        // The returned snapshot reads the copied items back from the database.
        return snapshot(target, rows(target.getId()));
    }

    @Transactional
    public void archive(Long id, int expectedVersion, boolean archived) {
        DemoAccess.checkWriteAllowed();
        var budget = requireOwned(id);
        checkVersion(budget, expectedVersion);
        // This uses default isolation and does not check the current flag, so setting the same
        // value again still raises the revision.
        budget.setArchived(archived);
        budget.setRevision(budget.getRevision() + 1);
        budgets.saveAndFlush(budget);
    }

    @Transactional(isolation = Isolation.SERIALIZABLE)
    public void delete(Long id, int expectedVersion) {
        DemoAccess.checkWriteAllowed();
        var budget = requireOwned(id);
        checkVersion(budget, expectedVersion);
        // The budget is removed through the tenant-scoped deletion service; a false result aborts
        // with the reference error and rolls back.
        var selection = new FinanceDeletionSearch(currentTenant());
        selection.include(Budget.class, List.of(budget));
        if (!deletion.delete(selection)) {
            throw new IllegalArgumentException("budget.validation.reference");
        }
    }

    /**
     * Turns stored items back into draft entries in row order and runs BudgetDraftValidator on
     * that draft again, keeping its result in the snapshot.
     */
    private BudgetSnapshot snapshot(Budget budget, List<BudgetItem> rows) {
        var entries = rows.stream()
                          .map(item -> new BudgetEntry(item.getItemKey(),
                                                       item.getParentKey(),
                                                       item.isGroupItem(),
                                                       item.getLabel(),
                                                       item.getDirection(),
                                                       item.getAmount(),
                                                       item.getFrequency(),
                                                       item.isEstimated(),
                                                       item.getCategory() == null ? null : item.getCategory()
                                                                                               .getId(),
                                                       item.getAccount() == null ? null : item.getAccount()
                                                                                              .getId(),
                                                       item.getNote(),
                                                       item.getPaymentMonth()))
                          .toList();
        var draft = new BudgetDraft(budget.getName(), budget.getReferenceYear(), budget.getCurrency(), entries,
                                    budget.getPersonas()
                                          .stream()
                                          .map(AbstractBaseEntity::getId)
                                          .collect(Collectors.toSet()));
        // Account options carry label, archived flag, icon and version but no direction, usage or
        // parent. Category options carry direction, usage and parent id but no version, and are
        // read with findCategories rather than the write lookup used in saveInternal.
        return new BudgetSnapshot(budget.getId(), budget.getVersion(), budget.isArchived(), draft,
                                  BudgetDraftValidator.validate(draft),
                                  references.findAccounts(entries.stream()
                                                                 .map(BudgetEntry::accountId)
                                                                 .filter(Objects::nonNull)
                                                                 .collect(Collectors.toSet()))
                                            .values()
                                            .stream()
                                            .collect(Collectors.toMap(AbstractBaseEntity::getId,
                                                                      value -> new BudgetOption(value.getId(),
                                                                                                value.getLabel(),
                                                                                                value.isArchived(),
                                                                                                null,
                                                                                                null,
                                                                                                null,
                                                                                                value.getIcon(),
                                                                                                value.getVersion()))),
                                  references.findCategories(entries.stream()
                                                                   .map(BudgetEntry::categoryId)
                                                                   .filter(Objects::nonNull)
                                                                   .collect(Collectors.toSet()))
                                            .values()
                                            .stream()
                                            .collect(Collectors.toMap(AbstractBaseEntity::getId,
                                                                      value -> new BudgetOption(value.getId(),
                                                                                                value.getLabel(),
                                                                                                value.isArchived(),
                                                                                                value.getDirection(),
                                                                                                value.getUsage(),
                                                                                                value.getParent() == null ? null : value.getParent()
                                                                                                                                        .getId(),
                                                                                                value.getIcon()))),
                                  personLabels(budget),
                                  budget.getPreferences());
    }

    /**
     * Persona choices matching the filter, capped at 50 per page and sorted by first name then id;
     * the archived flag is always false.
     */
    public Page<BudgetOption> personOptions(String filter, Pageable page) {
        var search = new PersonaSearch();
        search.setFilter(filter);
        return personas.findAllPageBy(owned(personaSpecifications.findByCriteria(search)),
                                      PageRequest.of(page.getPageNumber(), Math.min(50, page.getPageSize()),
                                                     Sort.by("firstName", "id")))
                       .map(value -> new BudgetOption(value.getId(), value.getLabel(), false, null));
    }

    /**
     * Fails like findPersonas when any id is unknown, belongs to another tenant or exceeds the
     * limit.
     */
    public List<BudgetOption> selectedPersonOptions(Set<Long> ids) {
        return findPersonas(ids).stream()
                                .map(value -> new BudgetOption(value.getId(), value.getLabel(), false, null))
                                .toList();
    }

    private List<Persona> findPersonas(Set<Long> ids) {
        // The limit is checked before querying, so an oversized set never reaches the database.
        if (ids.size() > BudgetDraftValidator.MAX_PERSONAS) {
            throw new IllegalArgumentException("budget.validation.draft");
        }
        if (ids.isEmpty()) {
            return List.of();
        }
        var search = new PersonaSearch();
        // A single page of MAX_PERSONAS rows is enough, because ids holds at most that many.
        var result = personas.findAllPageBy(owned(personaSpecifications.findByCriteria(search))
                                                  .and((Specification<Persona> & Serializable) (root, query, cb) -> root.get(Persona_.id)
                                                                                                                        .in(ids)),
                                            PageRequest.of(0, BudgetDraftValidator.MAX_PERSONAS, Sort.by("firstName", "id")))
                             .getContent();
        // Fewer rows than ids means some id is unknown or belongs to another tenant, and both
        // cases fail the same way.
        if (result.size() != ids.size()) {
            throw new EntityNotFoundException("budget.validation.reference");
        }
        return result;
    }

    private List<BudgetItem> rows(Long budgetId) {
        var search = new BudgetItemSearch();
        search.setBudgetId(budgetId);
        // One row beyond MAX_ITEMS is fetched so that an over-limit budget is detected: with a
        // limit of N, N+1 rows mean too many, while exactly N pass.
        var result = items.findAllPageBy(owned(itemSpecifications.findByCriteria(search)),
                                         PageRequest.of(0, BudgetDraftValidator.MAX_ITEMS + 1, Sort.by("position", "id")))
                          .getContent();
        if (result.size() > BudgetDraftValidator.MAX_ITEMS) {
            throw new IllegalArgumentException("budget.validation.limit");
        }
        return result;
    }

    private Budget requireOwned(Long id) {
        if (id == null) {
            throw new EntityNotFoundException("budget.validation.reference");
        }
        var search = new BudgetSearch();
        search.setId(id);
        // The id search is combined with the tenant filter, so another tenant's budget gives the
        // same not-found error as a missing one.
        return budgets.findOneBy(owned(specifications.findByCriteria(search)))
                      .orElseThrow(() -> new EntityNotFoundException("budget.validation.reference"));
    }

    private void checkVersion(Budget budget, Integer version) {
        // A missing version counts as a mismatch and fails as an optimistic locking conflict for
        // this budget id.
        if (version == null || budget.getVersion() != version) {
            throw new ObjectOptimisticLockingFailureException(Budget.class, budget.getId());
        }
    }

    private <T extends BaseEntityAuditSecurity<?>> Specification<T> owned(Specification<T> specification) {
        // The tenant id is read once, when the specification is built, and the lambda is cast to
        // Serializable as well as Specification.
        var id = currentTenant();
        return specification.and((Specification<T> & Serializable) (root, query, cb) -> cb.equal(root.get(BaseEntityAuditSecurity_.tenantId),
                                                                                                id));
    }

    private Long currentTenant() {
        // Without a current tenant, every call fails with the same not-found error as an unknown
        // id.
        return tenant.getCurrentTenantId()
                     .orElseThrow(() -> new EntityNotFoundException("budget.validation.reference"));
    }
}
