/*
 * Manages a tenant's budget accounts and budget categories: paged option lookups, listings of the
 * budget items that use an account or category, create, edit, archive and delete operations, and
 * bulk creation of predefined suggestions. Most queries pass through owned(), which adds the
 * current tenant's id as a condition, and user-facing pages go through bounded(), which caps their
 * size and fixes their order. Write methods first call DemoAccess.checkWriteAllowed(), then load
 * the target rows with locking repository calls and compare the caller's version before changing
 * anything. Category writes lock the tenant's whole category list so that parent links, usage
 * compatibility, cycles and the MAX_CATEGORIES limit are checked against one consistent tree.
 */
package ch.horizon.finance.service.budget;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.budget.BudgetAccountSearch;
import ch.horizon.finance.domain.budget.BudgetCategorySearch;
import ch.horizon.finance.domain.budget.BudgetItemSearch;
import ch.horizon.finance.dto.budget.BudgetCategoryNode;
import ch.horizon.finance.dto.budget.BudgetOption;
import ch.horizon.finance.dto.budget.BudgetReferenceUse;
import ch.horizon.finance.model.budget.BudgetAccount;
import ch.horizon.finance.model.budget.BudgetAccountSuggestion;
import ch.horizon.finance.model.budget.BudgetCategory;
import ch.horizon.finance.model.budget.BudgetCategorySuggestion;
import ch.horizon.finance.model.budget.BudgetCategory_;
import ch.horizon.finance.model.budget.BudgetDirection;
import ch.horizon.finance.model.budget.BudgetIcon;
import ch.horizon.finance.model.budget.BudgetItem;
import ch.horizon.finance.model.budget.BudgetItem_;
import ch.horizon.finance.model.budget.BudgetSuggestion;
import ch.horizon.finance.repository.budget.BudgetAccountRepository;
import ch.horizon.finance.repository.budget.BudgetCategoryRepository;
import ch.horizon.finance.repository.budget.BudgetItemRepository;
import ch.horizon.finance.specification.budget.BudgetAccountSpecifications;
import ch.horizon.finance.specification.budget.BudgetCategorySpecifications;
import ch.horizon.finance.specification.budget.BudgetItemSpecifications;

import jakarta.persistence.EntityNotFoundException;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = true)
public class BudgetReferenceService {
    /**
     * Per-tenant limit on categories. Tree reads fetch MAX_CATEGORIES + 1 rows, so a tenant
     * already at the limit is still fully loaded and the creation check in saveCategory (size >=
     * limit) can see it.
     */
    public static final int MAX_CATEGORIES = 300;
    private final BudgetAccountRepository accounts;
    private final BudgetCategoryRepository categories;
    private final BudgetAccountSpecifications accountSpecs;
    private final BudgetCategorySpecifications categorySpecs;
    /**
     * Supplies the current tenant id. currentTenant() turns an empty result into
     * EntityNotFoundException, so every tenant-scoped call fails when no tenant is set.
     */
    private final TenantProvider tenant;
    private final BudgetItemRepository items;
    private final BudgetItemSpecifications itemSpecs;

    public BudgetReferenceService(
            BudgetAccountRepository accounts,
            BudgetCategoryRepository categories,
            BudgetAccountSpecifications accountSpecs,
            BudgetCategorySpecifications categorySpecs,
            TenantProvider tenant,
            BudgetItemRepository items,
            BudgetItemSpecifications itemSpecs
    ) {
        this.accounts = accounts;
        this.categories = categories;
        this.accountSpecs = accountSpecs;
        this.categorySpecs = categorySpecs;
        this.tenant = tenant;
        this.items = items;
        this.itemSpecs = itemSpecs;
    }

    /**
     * Filters accounts by the free-text filter, restricts them to the tenant, caps the page
     * through bounded(), and maps each row to an option that carries its version for later edits.
     */
    public Page<BudgetOption> accounts(String filter, Pageable page) {
        var search = new BudgetAccountSearch();
        search.setFilter(filter);
        return accounts
                .findAllPageBy(owned(accountSpecs.findByCriteria(search)), bounded(page))
                .map(this::accountOption);
    }
    /**
     * The lookup runs first so that an unknown, foreign or null id raises EntityNotFoundException
     * instead of returning an empty page.
     */
    public Page<BudgetReferenceUse> accountUses(Long id, Pageable page) {
        accountOption(id).orElseThrow(EntityNotFoundException::new);
        var search = new BudgetItemSearch();
        search.setAccountId(id);
        return uses(search, page);
    }
    public Page<BudgetReferenceUse> categoryUses(Long id, Pageable page) {
        categoryOption(id).orElseThrow(EntityNotFoundException::new);
        var search = new BudgetItemSearch();
        search.setCategoryId(id);
        return uses(search, page);
    }
    /**
     * Shared by accountUses and categoryUses. It turns matching budget items into rows that
     * describe the owning budget (id, label, year, archived flag) and the item (key, label).
     */
    private Page<BudgetReferenceUse> uses(BudgetItemSearch search, Pageable page) {
        search.setFetchBudget(true);
        // The item is matched on its own tenant through owned() and also on the tenant of the
        // budget it belongs to, so both sides must belong to the current tenant.
        Specification<ch.horizon.finance.model.budget.BudgetItem> specification = owned(
                itemSpecs.findByCriteria(search)).and((Specification<BudgetItem> & Serializable) (root, query, cb) ->
                cb.equal(root.get(BudgetItem_.budget).get(BaseEntityAuditSecurity_.tenantId), currentTenant()));
        return items.findAllPageBy(specification, bounded(page)).map(item -> new BudgetReferenceUse(
                item.getBudget().getId(), item.getBudget().getLabel(), item.getBudget().getReferenceYear(),
                item.getBudget().isArchived(), item.getItemKey(), item.getLabel()));
    }

    /**
     * Lists all of the tenant's categories that match the filter, archived ones included. Use
     * availableCategories when picking a category for new entries.
     */
    public Page<BudgetOption> categories(String filter, Pageable page) {
        var search = new BudgetCategorySearch();
        search.setFilter(filter);
        return categories
                .findAllPageBy(owned(categorySpecs.findByCriteria(search)), bounded(page))
                .map(this::option);
    }
    /**
     * Same as accounts() but leaves out archived accounts, for pickers where only active accounts
     * may be chosen.
     */
    public Page<BudgetOption> availableAccounts(String filter, Pageable page) {
        var search = new BudgetAccountSearch();
        search.setFilter(filter);
        search.setArchived(false);
        return accounts
                .findAllPageBy(owned(accountSpecs.findByCriteria(search)), bounded(page))
                .map(this::accountOption);
    }
    /**
     * Leaves out archived categories and passes the entry direction to the search, so the category
     * criteria decide which usages fit that direction.
     */
    public Page<BudgetOption> availableCategories(String filter, BudgetDirection direction, Pageable page) {
        var search = new BudgetCategorySearch();
        search.setFilter(filter);
        search.setArchived(false);
        search.setDirection(direction);
        return categories
                .findAllPageBy(owned(categorySpecs.findByCriteria(search)), bounded(page))
                .map(this::option);
    }
    /**
     * Creates a new account through the four-argument save (null id and version, no description),
     * so the icon is left unset.
     */
    @Transactional
    public BudgetOption createAccount(String name) {
        DemoAccess.checkWriteAllowed();
        var account = saveAccount(null, null, name, null);
        return accountOption(account);
    }
    /**
     * Normalizes the German and English label of every account suggestion and asks the repository
     * which of those names already exist among the tenant's accounts. A suggestion counts as
     * present when either of its labels matches, so an account named with the English label also
     * hides the suggestion for a German user.
     */
    public java.util.Set<BudgetAccountSuggestion> existingAccountSuggestions() {
        var names = java.util.Arrays.stream(BudgetAccountSuggestion.values())
                .flatMap(suggestion -> java.util.stream.Stream.of(suggestion.label(Locale.GERMAN), suggestion.label(Locale.ENGLISH)))
                .map(BudgetSuggestion::normalize)
                .collect(java.util.stream.Collectors.toSet());
        var present = accounts.findExistingSuggestionNames(
                owned(accountSpecs.findByCriteria(new BudgetAccountSearch())), names);
        return java.util.Arrays.stream(BudgetAccountSuggestion.values()).filter(suggestion ->
                present.contains(BudgetSuggestion.normalize(suggestion.label(Locale.GERMAN))) ||
                        present.contains(BudgetSuggestion.normalize(suggestion.label(Locale.ENGLISH)))
        ).collect(java.util.stream.Collectors.toUnmodifiableSet());
    }

    /**
     * SERIALIZABLE isolation keeps the presence check and the inserts consistent against
     * concurrent calls. A null, empty or null-containing selection is rejected before anything is
     * read.
     */
    @Transactional(isolation = Isolation.SERIALIZABLE)
    public java.util.List<BudgetOption> applyAccountSuggestions(
            java.util.Set<BudgetAccountSuggestion> selection, Locale locale) {
        DemoAccess.checkWriteAllowed();
        if (selection == null || selection.isEmpty() || selection.stream().anyMatch(java.util.Objects::isNull)) {
            throw new IllegalArgumentException("budget.account.validation.suggestions");
        }
        var present = existingAccountSuggestions();
        var created = new java.util.ArrayList<BudgetOption>();
        // Sorting by the enum's natural order makes the creation order, and the order of the
        // returned list, independent of the Set's iteration order.
        for (var suggestion : selection.stream().sorted().toList()) {
            if (present.contains(suggestion)) {
                continue;
            }
            // New accounts are named with the label for the caller's locale, while the presence
            // check above matched both languages.
            var account = saveAccount(null, null, suggestion.label(locale), null);
            created.add(accountOption(account));
        }
        return java.util.List.copyOf(created);
    }
    /**
     * Update without an icon argument, so the stored icon is kept.
     */
    @Transactional
    public BudgetAccount saveAccount(Long id, Integer version, String name, String description) {
        return saveAccount(id, version, name, description, null, false);
    }
    /**
     * Update that always writes the icon, so passing null clears it.
     */
    @Transactional
    public BudgetAccount saveAccount(Long id, Integer version, String name, String description, BudgetIcon icon) {
        return saveAccount(id, version, name, description, icon, true);
    }
    /**
     * Common save path. A null id creates an account. Any other id must name a tenant account,
     * which is loaded under lock and must match the caller's version.
     */
    private BudgetAccount saveAccount(Long id, Integer version, String name, String description,
                                     BudgetIcon icon, boolean updateIcon) {
        DemoAccess.checkWriteAllowed();
        validateName(name);
        // Descriptions are limited to 500 characters, measured before stripping. Blank
        // descriptions are later stored as null.
        if (description != null && description.length() > 500) {
            throw new IllegalArgumentException("budget.account.validation.description");
        }
        var value = id == null ? new BudgetAccount() : lockedAccount(id);
        if (id != null) {
            checkAccountVersion(value, version);
        }
        // The tenant is set from the current context on every save, so a saved account always
        // belongs to the caller's tenant.
        value.setTenantId(currentTenant());
        value.setName(name.strip());
        value.setDescription(description == null || description.isBlank() ? null : description.strip());
        // Without updateIcon the stored icon is left as it is.
        if (updateIcon) {
            value.setIcon(icon);
        }
        // Any save through this service marks the account as no longer sample data.
        value.setSampleData(false);
        // saveAndFlush sends the write at once, so constraint and version errors surface inside
        // this call rather than at commit.
        return accounts.saveAndFlush(value);
    }
    /**
     * Archiving only flips the flag after the lock and version check; it does not look at whether
     * the account is in use.
     */
    @Transactional
    public void setAccountArchived(Long id, Integer version, boolean archived) {
        DemoAccess.checkWriteAllowed();
        var value = lockedAccount(id);
        checkAccountVersion(value, version);
        value.setArchived(archived);
        accounts.saveAndFlush(value);
    }
    /**
     * Runs under SERIALIZABLE isolation so that no new item can reference the account between the
     * usage count and the delete.
     */
    @Transactional(isolation = Isolation.SERIALIZABLE)
    public void deleteAccount(Long id, Integer version) {
        DemoAccess.checkWriteAllowed();
        var value = lockedAccount(id);
        checkAccountVersion(value, version);
        var usage = new ch.horizon.finance.domain.budget.BudgetItemSearch();
        usage.setAccountId(id);
        // Refuses when any budget item still references the account. Archiving is the way to
        // retire a used account.
        if (items.countBy(itemSpecs.findByCriteria(usage)) > 0) {
            throw new IllegalArgumentException("budget.account.validation.deleteUsed");
        }
        accounts.delete(value);
        accounts.flush();
    }
    /**
     * Loads one tenant account with the repository's locking query, using a page of size one. A
     * null id fails with the reference message key; an unknown id fails without one.
     */
    private BudgetAccount lockedAccount(Long id) {
        if (id == null) {
            throw new jakarta.persistence.EntityNotFoundException("budget.validation.reference");
        }
        var search = new BudgetAccountSearch();
        search.setId(id);
        return accounts.findAllLockedBy(owned(accountSpecs.findByCriteria(search)),
                PageRequest.of(0, 1)).stream().findFirst()
                .orElseThrow(jakarta.persistence.EntityNotFoundException::new);
    }
    /**
     * Passes only when the caller sends a non-null version equal to the stored one. Anything else
     * raises an optimistic-lock failure, so an edit based on stale data cannot overwrite newer
     * changes.
     */
    private void checkAccountVersion(BudgetAccount account, Integer version) {
        if (version != null && account.getVersion() == version) {
            return;
        }
        throw new org.springframework.orm.ObjectOptimisticLockingFailureException(
                BudgetAccount.class, account.getId());
    }
    /**
     * Converts the entry direction to a category usage and saves a root category with no icon. The
     * returned option carries the direction the caller passed.
     */
    @Transactional
    public BudgetOption createCategory(String name, BudgetDirection direction) {
        DemoAccess.checkWriteAllowed();
        if (direction == null) {
            throw new IllegalArgumentException("budget.validation.entry");
        }
        var result = saveCategory(null, null, name,
                ch.horizon.finance.model.budget.BudgetCategoryUsage.of(direction), null);
        return new BudgetOption(result.id(), result.label(), result.archived(), direction,
                result.usage(), result.parentId());
    }
    /**
     * Locks the whole tree so that no child can be added or unarchived during the check. The flag
     * change is written when the transaction commits, because the entity is managed.
     */
    @Transactional
    public void archiveCategory(Long id, Integer version) {
        DemoAccess.checkWriteAllowed();
        var tree = lockedCategories();
        var value = tree.stream().filter(category -> id.equals(category.getId())).findFirst()
                .orElseThrow(EntityNotFoundException::new);
        checkCategoryVersion(value, version);
        // A category with any non-archived direct child cannot be archived. Archived children do
        // not block.
        if (tree.stream().anyMatch(category -> category.getParent() != null
                && id.equals(category.getParent().getId()) && !category.isArchived())) {
            throw new IllegalArgumentException("budget.category.validation.children");
        }
        value.setArchived(true);
    }
    /**
     * Deletion is a two-step process: the category must be archived first, and it must then have
     * no budget items and no child categories at all, archived children included.
     */
    @Transactional(isolation = Isolation.SERIALIZABLE)
    public void deleteCategory(Long id, Integer version) {
        DemoAccess.checkWriteAllowed();
        var category = lockedCategories().stream()
                .filter(value -> java.util.Objects.equals(id, value.getId()))
                .findFirst()
                .orElseThrow(EntityNotFoundException::new);
        checkCategoryVersion(category, version);
        if (!category.isArchived()) {
            throw new IllegalArgumentException("budget.category.validation.deleteActive");
        }
        var usage = new BudgetItemSearch();
        usage.setCategoryId(id);
        var children = new BudgetCategorySearch();
        children.setParentId(id);
        if (items.countBy(itemSpecs.findByCriteria(usage)) > 0
                || categories.countBy(categorySpecs.findByCriteria(children)) > 0) {
            throw new IllegalArgumentException("budget.category.validation.deleteUsed");
        }
        categories.delete(category);
        categories.flush();
    }

    /**
     * Returns the tenant's categories as flat nodes, each carrying its parent id, sorted by name
     * and then id. Callers build the hierarchy from the parent ids.
     */
    public java.util.List<BudgetCategoryNode> categoryTree() {
        return categories.findAllPageBy(
                        owned(categorySpecs.findByCriteria(new BudgetCategorySearch())),
                        PageRequest.of(0, MAX_CATEGORIES + 1, Sort.by("name", "id"))
                ).stream().map(this::node).toList();
    }
    /**
     * Save without an icon argument, so an existing icon is kept and a new category gets none.
     */
    @Transactional
    public BudgetCategoryNode saveCategory(Long id, Integer version, String name,
                                           ch.horizon.finance.model.budget.BudgetCategoryUsage usage,
                                           Long parentId) {
        return saveCategory(id, version, name, usage, parentId, null, false);
    }
    @Transactional
    public BudgetCategoryNode saveCategory(Long id, Integer version, String name,
                                           ch.horizon.finance.model.budget.BudgetCategoryUsage usage,
                                           Long parentId, BudgetIcon icon) {
        return saveCategory(id, version, name, usage, parentId, icon, true);
    }
    /**
     * Common category save. The steps run in a fixed order: validate name and usage, lock the
     * tree, resolve the category and its parent, reject archived parents, cycles and usage
     * conflicts, then write.
     */
    private BudgetCategoryNode saveCategory(Long id, Integer version, String name,
                                           ch.horizon.finance.model.budget.BudgetCategoryUsage usage,
                                           Long parentId, BudgetIcon icon, boolean updateIcon) {
        DemoAccess.checkWriteAllowed();
        validateName(name);
        if (usage == null) {
            throw new IllegalArgumentException("budget.category.validation.usage");
        }
        // Both the category and its parent are resolved from this locked, tenant-scoped list, so
        // ids from another tenant are reported as not found.
        var tree = lockedCategories();
        var byId = tree.stream().collect(java.util.stream.Collectors.toMap(BudgetCategory::getId, value -> value));
        var category = id == null ? new BudgetCategory()
                : Optional.ofNullable(byId.get(id)).orElseThrow(EntityNotFoundException::new);
        // The limit applies only to new categories. Editing a category in a tree that is at the
        // limit is still allowed.
        if (id == null && tree.size() >= MAX_CATEGORIES) {
            throw new IllegalArgumentException("budget.category.validation.limit");
        }
        if (id != null) {
            checkCategoryVersion(category, version);
        }
        var parent = parentId == null ? null
                : Optional.ofNullable(byId.get(parentId)).orElseThrow(EntityNotFoundException::new);
        // An archived parent is rejected unless it is already this category's current parent, so
        // children of an archived category can still be renamed without being moved.
        if (parent != null && parent.isArchived() && (category.getParent() == null
                || !parent.getId().equals(category.getParent().getId()))) {
            throw new IllegalArgumentException("budget.validation.reference");
        }
        // Walks up from the new parent. Reaching the category being saved, or seeing an id twice,
        // means the move would close a loop. Example: with A under B, moving B under A walks A,
        // then B, which equals the saved id and fails.
        var seen = new java.util.HashSet<Long>();
        for (var ancestor = parent; ancestor != null;
             ancestor = ancestor.getParent() == null ? null : byId.get(ancestor.getParent().getId())) {
            if (java.util.Objects.equals(ancestor.getId(), id) || !seen.add(ancestor.getId())) {
                throw new IllegalArgumentException("budget.category.validation.cycle");
            }
        }
        // The category's usage must equal its parent's usage unless the parent uses BOTH. Also, a
        // category whose new usage is not BOTH must not have any child with a different usage.
        // Example: a parent with usage BOTH accepts children of any usage.
        if ((parent != null && usage != parent.getUsage()
                && parent.getUsage() != ch.horizon.finance.model.budget.BudgetCategoryUsage.BOTH)
                || tree.stream().anyMatch(child -> child.getParent() != null
                && java.util.Objects.equals(child.getParent().getId(), id)
                && usage != ch.horizon.finance.model.budget.BudgetCategoryUsage.BOTH
                && child.getUsage() != usage)) {
            throw new IllegalArgumentException("budget.category.validation.parentUsage");
        }
        // When an existing category narrows its usage to one direction, any budget item in it with
        // the other direction blocks the change. valueOf relies on the usage names, other than
        // BOTH, matching the direction names.
        if (id != null && category.getUsage() != usage
                && usage != ch.horizon.finance.model.budget.BudgetCategoryUsage.BOTH) {
            var incompatible = itemSpecs.findByCriteria(new ch.horizon.finance.domain.budget.BudgetItemSearch());
            if (items.countBy(owned(incompatible).and((Specification<BudgetItem> & Serializable) (item, query, cb) ->
                    cb.and(cb.equal(item.get(BudgetItem_.category).get(BaseEntityAuditSecurity_.id), id),
                            cb.notEqual(item.get(BudgetItem_.direction),
                                    ch.horizon.finance.model.budget.BudgetDirection.valueOf(usage.name()))))) > 0) {
                throw new IllegalArgumentException("budget.category.validation.inUse");
            }
        }
        // Category names are trimmed, while account names are stripped, so only ASCII control
        // characters and spaces are removed here.
        category.setTenantId(currentTenant());
        category.setName(name.trim());
        category.setUsage(usage);
        category.setParent(parent);
        if (updateIcon) {
            category.setIcon(icon);
        }
        category.setSampleData(false);
        categories.saveAndFlush(category);
        // The node is built after the flush, so a new category already has its generated id and
        // version.
        return node(category);
    }

    /**
     * Creates the selected suggestions without removing anything. It uses the same checks as
     * updateCategorySuggestions, with an empty removal map.
     */
    @Transactional(isolation = Isolation.SERIALIZABLE)
    public java.util.List<BudgetCategoryNode> applyCategorySuggestions(
            java.util.Set<BudgetCategorySuggestion> selection, Locale locale) {
        DemoAccess.checkWriteAllowed();
        if (selection == null || selection.isEmpty() || selection.stream().anyMatch(java.util.Objects::isNull)) {
            throw new IllegalArgumentException("budget.category.validation.suggestions");
        }
        return updateCategorySuggestions(selection, java.util.Map.of(), locale);
    }

    /**
     * Returns the ids of every tenant category that at least one budget item references, whether
     * or not it came from a suggestion.
     */
    public java.util.Set<Long> usedCategorySuggestionIds() {
        return categories.findAllPageBy(
                        owned(categorySpecs.findByCriteria(new BudgetCategorySearch())).and(hasBudgetReferences()),
                        PageRequest.of(0, MAX_CATEGORIES + 1))
                .stream().map(BudgetCategory::getId).collect(java.util.stream.Collectors.toUnmodifiableSet());
    }

    /**
     * Correlated EXISTS subquery: a category matches when a budget item points to it. It adds no
     * tenant condition of its own, so callers combine it with a tenant or id filter.
     */
    private Specification<BudgetCategory> hasBudgetReferences() {
        return ((Specification<BudgetCategory> & Serializable) (category, query, cb) -> {
            var used = query.subquery(Long.class);
            var item = used.from(BudgetItem.class);
            used.select(item.get(BaseEntityAuditSecurity_.id));
            used.where(cb.equal(item.get(BudgetItem_.category).get(BaseEntityAuditSecurity_.id),
                    category.get(BaseEntityAuditSecurity_.id)));
            return cb.exists(used);
        });
    }

    /**
     * Applies a suggestion selection and a set of removals in one SERIALIZABLE transaction.
     * Removals map a category id to the version the caller saw. The request fails if either
     * argument is null, if there are null entries, or if both the selection and the removals are
     * empty.
     */
    @Transactional(isolation = Isolation.SERIALIZABLE)
    public java.util.List<BudgetCategoryNode> updateCategorySuggestions(
            java.util.Set<BudgetCategorySuggestion> selection,
            java.util.Map<Long, Integer> removals, Locale locale) {
        DemoAccess.checkWriteAllowed();
        if (selection == null || removals == null || selection.stream().anyMatch(java.util.Objects::isNull)
                || (selection.isEmpty() && removals.isEmpty())
                || removals.entrySet().stream().anyMatch(entry -> entry.getKey() == null || entry.getValue() == null)) {
            throw new IllegalArgumentException("budget.category.validation.suggestions");
        }
        var existing = lockedCategories();
        var byId = existing.stream().collect(java.util.stream.Collectors.toMap(BudgetCategory::getId, value -> value));
        var requested = EnumSet.noneOf(BudgetCategorySuggestion.class);
        requested.addAll(selection);
        // Direct parents of the selected suggestions are added as well, so a chosen child
        // suggestion also brings in its parent's suggestion.
        selection.stream().map(BudgetCategorySuggestion::parent).filter(java.util.Objects::nonNull).forEach(requested::add);
        for (var removal : removals.entrySet()) {
            var value = Optional.ofNullable(byId.get(removal.getKey()))
                    .orElseThrow(EntityNotFoundException::new);
            if (value.getVersion() != removal.getValue()) {
                throw new org.springframework.orm.ObjectOptimisticLockingFailureException(
                        BudgetCategory.class, value.getId());
            }
            // Only categories whose label matches some suggestion may be removed, and never one
            // that matches a suggestion requested in this same call.
            if (requested.stream().anyMatch(suggestion -> suggestion.matches(value.getLabel()))
                    || java.util.Arrays.stream(BudgetCategorySuggestion.values())
                    .noneMatch(suggestion -> suggestion.matches(value.getLabel()))) {
                throw new IllegalArgumentException("budget.category.validation.suggestions");
            }
        }
        if (!removals.isEmpty()) {
            var removed = categorySpecs.findByCriteria(new BudgetCategorySearch()).and(
                    (Specification<BudgetCategory> & Serializable) (root, query, cb) ->
                            root.get(BaseEntityAuditSecurity_.id).in(removals.keySet()));
            // A retained child also blocks deleting its parent.
            var retainedChildren = categorySpecs.findByCriteria(new BudgetCategorySearch()).and(
                    (Specification<BudgetCategory> & Serializable) (root, query, cb) -> cb.and(
                            root.get(BudgetCategory_.parent).get(BaseEntityAuditSecurity_.id)
                                    .in(removals.keySet()),
                            cb.not(root.get(BaseEntityAuditSecurity_.id).in(removals.keySet()))));
            // Removal is refused if any removed category has budget items, or if a category that
            // is not itself being removed is a child of one being removed.
            if (categories.countBy(removed.and(hasBudgetReferences())) > 0
                    || categories.countBy(retainedChildren) > 0) {
                throw new IllegalArgumentException("budget.category.validation.deleteUsed");
            }
        }
        var retained = existing.stream().filter(candidate -> !removals.containsKey(candidate.getId())).toList();
        // Suggestions with no retained category of a matching label are created. They are
        // processed in enum order, so a new parent is linked to its child only if the parent comes
        // earlier in that order.
        var missing = requested.stream().sorted().filter(suggestion -> retained.stream()
                .noneMatch(candidate -> suggestion.matches(candidate.getLabel()))).toList();
        // Counts the categories that would exist after this call, so removals free up room for new
        // suggestions within the limit.
        if (retained.size() + missing.size() > MAX_CATEGORIES) {
            throw new IllegalArgumentException("budget.category.validation.limit");
        }
        // Maps each requested suggestion to the first retained category whose label matches it.
        // New suggestions are later linked to their parents through this map.
        var resolved = new java.util.HashMap<BudgetCategorySuggestion, BudgetCategory>();
        for (var suggestion : requested) {
            retained.stream().filter(candidate -> suggestion.matches(candidate.getLabel())).findFirst()
                    .ifPresent(candidate -> resolved.put(suggestion, candidate));
        }
        // Checks every new suggestion against an existing parent before anything is changed: the
        // parent must be active and must have a compatible usage (equal or BOTH).
        for (var suggestion : missing) {
            var parent = resolved.get(suggestion.parent());
            if (parent != null && (parent.isArchived()
                    || (parent.getUsage()
                    != ch.horizon.finance.model.budget.BudgetCategoryUsage.BOTH
                    && parent.getUsage() != suggestion.usage()))) {
                throw new IllegalArgumentException("budget.validation.reference");
            }
        }
        // Deletes the deepest categories first and flushes after each delete, so a child is gone
        // before its parent. Example: a depth-2 child is deleted before its depth-1 parent.
        var deleting = removals.keySet().stream().map(byId::get)
                .sorted(java.util.Comparator.comparingInt(
                        (BudgetCategory value) -> categoryDepth(value, byId)).reversed()).toList();
        for (var value : deleting) {
            categories.delete(value);
            categories.flush();
        }
        var created = new java.util.ArrayList<BudgetCategoryNode>();
        for (var suggestion : missing) {
            // Suggested categories are created as tenant rows with the locale's label, the
            // suggestion's usage and the resolved parent. Each one is added to resolved so that
            // later children can find it.
            var category = new BudgetCategory();
            category.setTenantId(currentTenant());
            category.setName(suggestion.label(locale));
            category.setUsage(suggestion.usage());
            category.setParent(resolved.get(suggestion.parent()));
            category.setSampleData(false);
            categories.saveAndFlush(category);
            resolved.put(suggestion, category);
            created.add(node(category));
        }
        return java.util.List.copyOf(created);
    }

    /**
     * Counts the nodes on the way up to the root, so a root category has depth 1 and its child has
     * depth 2. The visited set stops the loop on cycles, and a parent missing from byId ends the
     * walk.
     */
    private int categoryDepth(BudgetCategory value, java.util.Map<Long, BudgetCategory> byId) {
        var visited = new java.util.HashSet<Long>();
        while (value != null && visited.add(value.getId())) {
            value = value.getParent() == null ? null : byId.get(value.getParent().getId());
        }
        return visited.size();
    }
    /**
     * Same rule as checkAccountVersion: a null or different version raises an optimistic-lock
     * failure.
     */
    private void checkCategoryVersion(BudgetCategory category, Integer version) {
        if (version != null && category.getVersion() == version) {
            return;
        }
        throw new org.springframework.orm.ObjectOptimisticLockingFailureException(
                BudgetCategory.class, category.getId());
    }
    /**
     * Locks every category of the tenant in id order, fetching one row more than the limit.
     * Sorting by id gives concurrent writers the same locking order.
     */
    private java.util.List<BudgetCategory> lockedCategories() {
        return categories.findAllLockedBy(
                owned(categorySpecs.findByCriteria(new BudgetCategorySearch())),
                PageRequest.of(0, MAX_CATEGORIES + 1, Sort.by("id")));
    }
    /**
     * Locks and returns the given tenant categories, keyed by id, for other write paths in the
     * package. The empty check also avoids building a page of size zero, which PageRequest
     * rejects. Ids that are not found are simply absent from the map.
     */
    Map<Long, BudgetCategory> findCategoriesForWrite(Set<Long> ids) {
        if (ids.isEmpty()) {
            return Map.of();
        }
        var search = new BudgetCategorySearch();
        search.setIds(ids);
        return categories.findAllLockedBy(owned(categorySpecs.findByCriteria(search)),
                        PageRequest.of(0, ids.size(), Sort.by("id"))).stream()
                .collect(java.util.stream.Collectors.toMap(AbstractBaseEntity::getId,
                        value -> value));
    }
    /**
     * Node for the tree and the save results; it carries the version needed for later edit and
     * archive calls.
     */
    private BudgetCategoryNode node(BudgetCategory value) {
        return new BudgetCategoryNode(value.getId(), value.getVersion(), value.getLabel(),
                value.getUsage(), value.getParent() == null ? null : value.getParent().getId(),
                value.isArchived(), value.getIcon());
    }
    /**
     * Picker option for a category, including its direction, usage, parent id and icon.
     */
    private BudgetOption option(BudgetCategory value) {
        return new BudgetOption(value.getId(), value.getLabel(), value.isArchived(),
                value.getDirection(), value.getUsage(),
                value.getParent() == null ? null : value.getParent().getId(), value.getIcon());
    }

    /**
     * Reads without locking; ids that are unknown or belong to another tenant are left out of the
     * map.
     */
    Map<Long, BudgetAccount> findAccounts(Set<Long> ids) {
        if (ids.isEmpty()) return Map.of();
        var search = new BudgetAccountSearch();
        search.setIds(ids);
        return accounts.findAllPageBy(owned(accountSpecs.findByCriteria(search)), PageRequest.of(0, ids.size()))
                .stream()
                .collect(java.util.stream.Collectors.toMap(BudgetAccount::getId, value -> value));
    }
    /**
     * Loads the tenant's tree once, then adds each requested category together with all of its
     * ancestors. putIfAbsent stops the walk at the first node already collected, so shared
     * ancestors are visited once. Example: for {C} with C under B under A, the result holds C, B
     * and A.
     */
    Map<Long, BudgetCategory> findCategories(Set<Long> ids) {
        if (ids.isEmpty()) return Map.of();
        var tree = categories.findAllPageBy(owned(categorySpecs.findByCriteria(new BudgetCategorySearch())),
                        PageRequest.of(0, MAX_CATEGORIES + 1)).stream()
                .collect(java.util.stream.Collectors.toMap(BudgetCategory::getId, value -> value));
        var result = new java.util.HashMap<Long, BudgetCategory>();
        for (var id : ids) {
            for (var current = tree.get(id); current != null
                    && result.putIfAbsent(current.getId(), current) == null;
                 current = current.getParent() == null ? null : tree.get(current.getParent().getId())) {}
        }
        return result;
    }

    /**
     * Account option with no direction, usage or parent, but with its version, so pickers can
     * submit edits directly.
     */
    private BudgetOption accountOption(BudgetAccount account) {
        return new BudgetOption(account.getId(), account.getLabel(), account.isArchived(), null,
                null, null, account.getIcon(), account.getVersion());
    }
    /**
     * Never returns an empty Optional: account(id) throws for a null, unknown or foreign id.
     */
    public Optional<BudgetOption> accountOption(Long id) {
        return Optional.of(account(id)).map(this::accountOption);
    }
    public Optional<BudgetOption> categoryOption(Long id) {
        return Optional.of(category(id)).map(this::option);
    }

    /**
     * Tenant-scoped single read without a lock, used for lookups and the existence checks above.
     */
    BudgetAccount account(Long id) {
        if (id == null) throw new jakarta.persistence.EntityNotFoundException("budget.validation.reference");
        var search = new BudgetAccountSearch();
        search.setId(id);
        return accounts.findOneBy(owned(accountSpecs.findByCriteria(search)))
                .orElseThrow(jakarta.persistence.EntityNotFoundException::new);
    }
    BudgetCategory category(Long id) {
        if (id == null) throw new jakarta.persistence.EntityNotFoundException("budget.validation.reference");
        var search = new BudgetCategorySearch();
        search.setId(id);
        return categories.findOneBy(owned(categorySpecs.findByCriteria(search)))
                .orElseThrow(jakarta.persistence.EntityNotFoundException::new);
    }
    /**
     * Reads the tenant id once, when the specification is built, and adds an equality condition on
     * the entity's tenantId.
     */
    private <T extends BaseEntityAuditSecurity<?>> Specification<T> owned(Specification<T> specification) {
        Long id = currentTenant();
        return specification.and((Specification<T> & Serializable) (root, query, cb) ->
                cb.equal(root.get(BaseEntityAuditSecurity_.tenantId), id));
    }
    private Long currentTenant() {
        return tenant.getCurrentTenantId().orElseThrow(jakarta.persistence.EntityNotFoundException::new);
    }
    /**
     * Caps the page size at 50 and replaces the caller's sort with name, then id. Example: a
     * request for 200 rows on page 3 becomes page 3 with 50 rows.
     */
    private Pageable bounded(Pageable page) {
        return PageRequest.of(page.getPageNumber(), Math.min(page.getPageSize(), 50),
                Sort.by("name", "id"));
    }
    /**
     * Names must be non-blank and at most 120 characters. The length is measured before the name
     * is stripped, so surrounding whitespace counts.
     */
    private void validateName(String name) {
        if (name == null || name.isBlank() || name.length() > 120) {
            throw new IllegalArgumentException("budget.validation.name");
        }
    }
}
