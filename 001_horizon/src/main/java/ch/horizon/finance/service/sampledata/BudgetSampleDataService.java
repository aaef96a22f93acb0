/*
 * Creates two sample household budgets for a tenant, a family one and a grandparents one, together
 * with their accounts, categories, items and comparison preferences, and adds existing sample rows
 * to a deletion selection. The public needs and exists methods count or compare tenant-restricted
 * queries, so callers can decide whether a write is needed. The ensure methods check write access
 * and then call ensureHousehold. That method validates the personas, backfills icons, and then
 * either links personas to existing budgets that have none or builds a complete new budget. The
 * class default is a read-only transaction, and each writing method overrides it with its own
 * @Transactional.
 */
package ch.horizon.finance.service.sampledata;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.budget.BudgetAccountSearch;
import ch.horizon.finance.domain.budget.BudgetCategorySearch;
import ch.horizon.finance.domain.budget.BudgetSearch;
import ch.horizon.finance.domain.deletion.FinanceDeletionSearch;
import ch.horizon.finance.domain.persona.PersonaSearch;
import ch.horizon.finance.model.budget.Budget;
import ch.horizon.finance.model.budget.BudgetAccount;
import ch.horizon.finance.model.budget.BudgetAllocationPurpose;
import ch.horizon.finance.model.budget.BudgetBenchmarkArea;
import ch.horizon.finance.model.budget.BudgetCategory;
import ch.horizon.finance.model.budget.BudgetDirection;
import ch.horizon.finance.model.budget.BudgetFrequency;
import ch.horizon.finance.model.budget.BudgetHouseholdType;
import ch.horizon.finance.model.budget.BudgetIcon;
import ch.horizon.finance.model.budget.BudgetItem;
import ch.horizon.finance.model.budget.BudgetPreferences;
import ch.horizon.finance.model.budget.BudgetSurplusAllocation;
import ch.horizon.finance.model.budget.Budget_;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.persona.Persona_;
import ch.horizon.finance.repository.budget.BudgetAccountRepository;
import ch.horizon.finance.repository.budget.BudgetCategoryRepository;
import ch.horizon.finance.repository.budget.BudgetItemRepository;
import ch.horizon.finance.repository.budget.BudgetRepository;
import ch.horizon.finance.repository.persona.PersonaRepository;
import ch.horizon.finance.specification.budget.BudgetAccountSpecifications;
import ch.horizon.finance.specification.budget.BudgetCategorySpecifications;
import ch.horizon.finance.specification.budget.BudgetSpecifications;
import ch.horizon.finance.specification.persona.PersonaSpecifications;
import ch.horizon.user.model.User;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Creates the Finavita sample budgets if missing and includes them in deletion selections. */
@Service
@Transactional(readOnly = true)
public class BudgetSampleDataService {
	/**
	 * Repositories for the five entity kinds this service reads and writes; all are set once in
	 * the constructor.
	 */
	private final BudgetRepository budgets;
	private final BudgetAccountRepository accounts;
	private final BudgetCategoryRepository categories;
	private final BudgetItemRepository items;
	private final PersonaRepository personas;

	public BudgetSampleDataService(BudgetRepository budgets, BudgetAccountRepository accounts, BudgetCategoryRepository categories, BudgetItemRepository items, PersonaRepository personas) {
		this.budgets = budgets;
		this.accounts = accounts;
		this.categories = categories;
		this.items = items;
		this.personas = personas;
	}

	/**
	 * The search sets only the sample flag, so any sample budget of the tenant counts, whatever
	 * its name.
	 */
	public boolean exists(Long tenantId) {
		BudgetSearch search = new BudgetSearch();
		search.setSampleData(true);
		return budgets.countBy(owned(new BudgetSpecifications().findByCriteria(search), tenantId)) > 0;
	}

	/** Whether any sample budget has no linked personas. */
	public boolean needsPersonBackfill(Long tenantId) {
		var search = new BudgetSearch();
		search.setSampleData(true);
		// cb.isEmpty on the persona collection matches budgets that have no linked persona rows at
		// all.
		return budgets.countBy(owned(new BudgetSpecifications().findByCriteria(search), tenantId)
				.and((root, query, cb) -> cb.isEmpty(root.get(Budget_.personas)))) > 0;
	}

	public boolean needsFamily(Long tenantId) {
		// Uses hasNamedBudget, which does not filter on the sample flag, so any tenant budget with
		// exactly this name makes this return false.
		return !hasNamedBudget(tenantId, "Familie Keller");
	}

	public boolean needsGrandparents(Long tenantId) {
		return !hasNamedBudget(tenantId, "Peter und Claudia Keller");

	}

	/**
	 * Recomputes the expected preferences with the same helper that completeComparisonSetup uses
	 * and reports a difference through BudgetPreferences.equals, so the check and the write always
	 * agree.
	 */
	public boolean needsComparisonSetup(Long tenantId) {
		List<BudgetCategory> catalog = sampleCategories(tenantId);
		return comparisonBudgets(tenantId).stream().anyMatch(budget -> !budget.getPreferences().equals(comparisonPreferences(budget, catalog)));
	}

	/** Adds missing comparison areas and household types to the sample budgets. */
	@Transactional
	public boolean completeComparisonSetup(User user) {
		DemoAccess.checkWriteAllowed();
		Long tenantId = user.getTenant().getId();
		List<BudgetCategory> catalog = sampleCategories(tenantId);
		boolean changed = false;
		for (Budget budget : comparisonBudgets(tenantId)) {
			BudgetPreferences preferences = comparisonPreferences(budget, catalog);
			if (!budget.getPreferences().equals(preferences)) {
				budget.setPreferences(preferences);
				// The revision is raised only when the preferences actually change, so a second
				// call on unchanged data writes nothing.
				budget.setRevision(budget.getRevision() + 1);
				budgets.saveAndFlush(budget);
				changed = true;
			}
		}
		// Returns false when every comparison budget already matched, for example on a repeated
		// call.
		return changed;
	}

	private List<Budget> comparisonBudgets(Long tenantId) {
		BudgetSearch search = new BudgetSearch();
		search.setSampleData(true);
		search.setArchived(false);
		// Reads only the first page of 100 budgets. The results are then filtered again in memory
		// on the sample flag, archived state, tenant, marker and one of the two household names.
		return budgets.findAllPageBy(FinanceSampleDataMarker.<Budget>owned(tenantId).and(new BudgetSpecifications().findByCriteria(search)), PageRequest.of(0, 100)).getContent().stream()
				.filter(budget -> budget.isSampleData() && !budget.isArchived() && tenantId.equals(budget.getTenantId()) && FinanceSampleDataMarker.isMarked(budget))
				.filter(budget -> "Familie Keller".equals(budget.getName()) || "Peter und Claudia Keller".equals(budget.getName())).toList();
	}

	private BudgetPreferences comparisonPreferences(Budget budget, List<BudgetCategory> catalog) {
		BudgetPreferences current = budget.getPreferences();
		// Starts from a copy of the stored category-to-area map, so areas that are already set
		// stay unchanged and only missing entries are added.
		Map<Long, BudgetBenchmarkArea> mapping = new HashMap<>(current.categoryAreas());
		boolean grandparents = "Peter und Claudia Keller".equals(budget.getName());
		var expenses = grandparents ? FinavitaFamilyCatalog.grandparentsExpenses() : FinavitaFamilyCatalog.familyExpenses();
		// The expected category names come from the catalog expense list for this household,
		// collected into a mutable set because the family case adds one more name.
		Set<String> expectedCategories = expenses.stream().map(FinavitaFamilyCatalog.Expense::name).collect(Collectors.toCollection(HashSet::new));
		/* The family budget also maps its housing group category. */
		if (!grandparents) {
			expectedCategories.add("Wohnen");
		}
		catalog.stream()
				.filter(category -> category.getId() != null && category.isSampleData() && budget.getTenantId().equals(category.getTenantId()) && FinanceSampleDataMarker.isMarked(category))
				.filter(category -> expectedCategories.contains(category.getName()))
				.forEach(category -> {
					BudgetBenchmarkArea area = sampleComparisonArea(category.getName());
					if (area != null) {
						// putIfAbsent keeps an existing area. For example, with a stored map of
						// {7: EXCLUDED}, category 7 keeps EXCLUDED even when its name would give
						// HOUSING, while an unmapped category 9 named Mobilität gets MOBILITY.
						mapping.putIfAbsent(category.getId(), area);
					}
				});
		// A household type is filled in only while it is UNSPECIFIED, chosen by budget name; any
		// other stored type is kept, and the allocations are always carried over unchanged.
		BudgetHouseholdType household = current.householdType() == BudgetHouseholdType.UNSPECIFIED
				? "Peter und Claudia Keller".equals(budget.getName()) ? BudgetHouseholdType.COUPLE_65_PLUS : BudgetHouseholdType.COUPLE_WITH_CHILDREN
				: current.householdType();
		return new BudgetPreferences(current.allocations(), household, mapping);
	}

	/**
	 * Maps the known sample category names to a comparison area. A null name or an unknown name
	 * gives null, which callers either skip or reject.
	 */
	private static BudgetBenchmarkArea sampleComparisonArea(String name) {
		if (name == null) {
			return null;
		}
		return switch (name) {
			case "Wohnen", "Miete", "Nebenkosten", "Wohnen und Nebenkosten" -> BudgetBenchmarkArea.HOUSING;
			case "Mobilität" -> BudgetBenchmarkArea.MOBILITY;
			case "Kleidung" -> BudgetBenchmarkArea.CLOTHING;
			// These names are mapped to EXCLUDED rather than left unmapped, so they still receive
			// an entry in the mapping.
			case "Lebensmittel und Haushalt", "Freizeit und Taschengeld", "Freizeit und Familie", "Kinderbetreuung, Schule und Hobbys", "Ferien", "Steuern", "Krankenkasse und Versicherungen", "Krankenkasse und Gesundheit" ->
				BudgetBenchmarkArea.EXCLUDED;
			default -> null;
		};
	}

	private boolean hasNamedBudget(Long tenantId, String name) {
		// An empty search applies no sample or archived filter, so only the tenant and the exact
		// name decide the result.
		var search = new BudgetSearch();
		return budgets.countBy(owned(new BudgetSpecifications().findByCriteria(search), tenantId)
				.and((root, query, cb) -> cb.equal(root.get(Budget_.name), name))) > 0;
	}

	@Transactional
	public boolean ensure(User user, int year) {
		DemoAccess.checkWriteAllowed();
		// An empty persona list means the new budget is created without linked personas and
		// existing budgets are not backfilled.
		return ensure(user, year, List.of());
	}

	@Transactional
	public boolean ensure(User user, int year, List<Persona> household) {
		DemoAccess.checkWriteAllowed();
		return ensureHousehold(user, year, household, false);
	}

	@Transactional
	public boolean ensureGrandparents(User user, int year, List<Persona> household) {
		DemoAccess.checkWriteAllowed();
		return ensureHousehold(user, year, household, true);
	}

	private boolean ensureHousehold(User user, int year, List<Persona> household, boolean grandparents) {
		Long tenantId = user.getTenant().getId();
		// Duplicate ids collapse in the set. A null id, or more than 50 distinct ids, is rejected
		// before any query runs.
		Set<Long> ids = household.stream().map(Persona::getId).collect(Collectors.toSet());
		if (ids.contains(null) || ids.size() > 50) {
			throw new IllegalArgumentException("budget.validation.reference");
		}
		Set<Persona> selected = new HashSet<>();
		if (!ids.isEmpty()) {
			// The page size of 50 matches the id limit above, so every requested persona can be
			// returned in one page.
			selected.addAll(personas.findAllPageBy(owned(new PersonaSpecifications().findByCriteria(new PersonaSearch()), tenantId)
					.and((root, query, cb) -> root.get(Persona_.id).in(ids)), PageRequest.of(0, 50))
					.getContent());
			// Ids that belong to another tenant or do not exist are not found. For example, a
			// request for {3, 4} where only 3 belongs to the tenant gives one match for two ids
			// and throws.
			if (selected.size() != ids.size()) {
				throw new IllegalArgumentException("budget.validation.reference");
			}
		}
		// The icon backfill runs before the existence check, so even the early returns report
		// whether icons were changed.
		boolean iconsChanged = fillReferenceIcons(tenantId);
		String name = grandparents ? "Peter und Claudia Keller" : "Familie Keller";
		BudgetSearch householdSearch = new BudgetSearch();
		householdSearch.setSampleData(true);
		var householdSpec = owned(new BudgetSpecifications().findByCriteria(householdSearch), tenantId)
				.and((budgetRoot, query, cb) -> cb.equal(budgetRoot.get(Budget_.name), name));
		// A fixed first-name value among the given personas chooses the family-name existence
		// check instead of the generic check for any sample budget.
		boolean family = household.stream().anyMatch(persona -> persona.getFirstName() != null
				&& (persona.getFirstName().equals("Daniel Keller") || persona.getFirstName().equals("Finavita Beispiel Daniel Keller")));
		// There are three cases: grandparents need their named budget, the family case needs the
		// family-named budget, and otherwise any sample budget counts as existing.
		boolean existing = grandparents ? !needsGrandparents(tenantId) : family ? !needsFamily(tenantId) : exists(tenantId);
		if (existing) {
			if (selected.isEmpty()) {
				// With no personas to attach there is nothing more to do for an existing budget.
				return iconsChanged;
			}
			BudgetSearch search = new BudgetSearch();
			search.setSampleData(true);
			// The grandparents case backfills only the grandparents-named sample budget. Otherwise
			// every sample budget except that one is a candidate. In both cases only budgets with
			// no personas are changed, so existing links are never replaced.
			var missingSpec = (grandparents ? householdSpec : owned(new BudgetSpecifications().findByCriteria(search), tenantId)
					.and((budgetRoot, query, cb) -> cb.notEqual(budgetRoot.get(Budget_.name), "Peter und Claudia Keller")))
					.and((budgetRoot, query, cb) -> cb.isEmpty(budgetRoot.get(Budget_.personas)));
			List<Budget> missing = budgets.findAllPageBy(missingSpec, PageRequest.of(0, 100)).getContent();
			for (Budget budget : missing) {
				// Each budget receives its own copy of the set rather than sharing one collection
				// instance.
				budget.setPersonas(new HashSet<>(selected));
				budget.setRevision(budget.getRevision() + 1);
				budgets.saveAndFlush(budget);
			}
			return iconsChanged || !missing.isEmpty();
		}
		Budget root = audit(new Budget(), user);
		root.setName(name);
		root.setReferenceYear(year);
		root.setCurrency(Currency.CHF);
		root.setSampleData(true);
		root.setPersonas(selected);
		// The root budget is saved and flushed before the accounts, categories and items that
		// reference it are created.
		FinanceSampleDataMarker.mark(budgets.saveAndFlush(root));

		BudgetAccount main = audit(new BudgetAccount(), user);
		// Account names are the budget name plus a fixed suffix, which are the exact forms that
		// accountIcon recognises when backfilling icons.
		main.setName(name + " · Hauptkonto");
		main.setSampleData(true);
		main.setIcon(BudgetIcon.BANK);
		FinanceSampleDataMarker.mark(accounts.save(main));
		BudgetAccount card = audit(new BudgetAccount(), user);
		card.setName(name + " · Kreditkarte");
		card.setSampleData(true);
		card.setIcon(BudgetIcon.CARD);
		FinanceSampleDataMarker.mark(accounts.save(card));
		var categorySearch = new BudgetCategorySearch();
		categorySearch.setSampleData(true);
		Map<String, BudgetCategory> catalog = new HashMap<>();
		// Loads up to 100 sample categories of the tenant keyed by name. putIfAbsent keeps the
		// first category for each duplicate name, and the second household reuses categories the
		// first one created.
		categories.findAllPageBy(owned(new BudgetCategorySpecifications().findByCriteria(categorySearch), tenantId), PageRequest.of(0, 100)).getContent()
				.forEach(loaded -> catalog.putIfAbsent(loaded.getName(), loaded));
		// Only the family budget gets the housing hierarchy, with Miete and Nebenkosten placed
		// under Wohnen.
		BudgetCategory home = grandparents ? null : category(catalog, "Wohnen", null, user);
		BudgetCategory rent = grandparents ? null : category(catalog, "Miete", home, user);
		BudgetCategory utilities = grandparents ? null : category(catalog, "Nebenkosten", home, user);
		// Income categories are looked up by name alone, so an existing category with that name is
		// reused whatever its direction or parent.
		BudgetCategory income = incomeCategory(catalog, "Einnahmen", null, user, BudgetIcon.INCOME);
		BudgetCategory salary = incomeCategory(catalog, "Nettolohn", income, user, BudgetIcon.INCOME);
		BudgetCategory pension = incomeCategory(catalog, "Renten", income, user, BudgetIcon.PENSION);
		BudgetCategory ahv = incomeCategory(catalog, "AHV-Rente", pension, user, BudgetIcon.PENSION);
		BudgetCategory occupational = incomeCategory(catalog, "Pensionskassenrente", pension, user, BudgetIcon.PENSION);
		List<BudgetItem> rows = new ArrayList<>();
		if (grandparents) {
			rows.add(item(root, user, "peter-ahv", null, "AHV Peter (Annahme)", BudgetDirection.INCOME, FinavitaFamilyCatalog.PETER_AHV.toPlainString(), BudgetFrequency.MONTHLY, main,
					ahv));
			rows.add(item(root, user, "claudia-ahv", null, "AHV Claudia (Annahme)", BudgetDirection.INCOME, FinavitaFamilyCatalog.CLAUDIA_AHV.toPlainString(), BudgetFrequency.MONTHLY, main,
					ahv));
			rows.add(item(root, user, "peter-pk", null, "PK-Rente Peter (Annahme)", BudgetDirection.INCOME, FinavitaFamilyCatalog.PETER_PENSION.toPlainString(), BudgetFrequency.MONTHLY, main,
					occupational));
			rows.add(item(root, user, "claudia-pk", null, "PK-Rente Claudia (Annahme)", BudgetDirection.INCOME, FinavitaFamilyCatalog.CLAUDIA_PENSION.toPlainString(), BudgetFrequency.MONTHLY, main,
					occupational));
		} else {
			rows.add(item(root, user, "daniel-salary", null, "Nettolohn Daniel (100 %)", BudgetDirection.INCOME, FinavitaFamilyCatalog.DANIEL_SALARY.toPlainString(), BudgetFrequency.MONTHLY, main,
					salary));
			rows.add(item(root, user, "julia-salary", null, "Nettolohn Julia (60 %)", BudgetDirection.INCOME, FinavitaFamilyCatalog.JULIA_SALARY.toPlainString(), BudgetFrequency.MONTHLY, main, salary));
			// The housing group row has no amount, frequency, account or category; expense rows
			// with a parent key are nested under it through their parent key.
			BudgetItem group = item(root, user, "home", null, "Wohnen", BudgetDirection.EXPENSE, null, null, null, null);
			group.setGroupItem(true);
			rows.add(group);
		}
		for (FinavitaFamilyCatalog.Expense expense : grandparents ? FinavitaFamilyCatalog.grandparentsExpenses() : FinavitaFamilyCatalog.familyExpenses()) {
			BudgetCategory category;
			if (expense.parent() != null) {
				// A child expense takes the rent or utilities category by its key and otherwise
				// the housing group category. A top-level expense gets a category named after the
				// expense.
				category = expense.key().equals("rent") ? rent : expense.key().equals("utilities") ? utilities : home;
			} else {
				category = category(catalog, expense.name(), null, user);
			}
			rows.add(item(root, user, expense.key(), expense.parent(), expense.name(), BudgetDirection.EXPENSE, expense.amount().toPlainString(),
					expense.frequency(), expense.key().equals("groceries") ? card : main, category));
		}
		for (int index = 0; index < rows.size(); index++) {
			// Positions follow insertion order: income rows first, then the family group row, then
			// the expenses in catalog order.
			rows.get(index).setPosition(index);
		}
		// Each saved item is marked, then the flush writes them, so the category ids used below
		// are available.
		items.saveAll(rows).forEach(FinanceSampleDataMarker::mark);
		items.flush();
		Map<Long, BudgetBenchmarkArea> mapping = new HashMap<>();
		// Maps each expense category id to its area. requireNonNull throws if an expense category
		// name has no area in sampleComparisonArea, and the group row is skipped because its
		// category is null.
		rows.stream().filter(row -> row.getDirection() == BudgetDirection.EXPENSE && row.getCategory() != null)
				.map(BudgetItem::getCategory)
				.forEach(rowCategory -> mapping.put(rowCategory.getId(), Objects.requireNonNull(sampleComparisonArea(rowCategory.getName()))));
		// Only the family gets surplus allocations: reserve 1000, holiday 500 and retirement 700,
		// which totals 2200.
		List<BudgetSurplusAllocation> allocations = grandparents ? List.of() : List.of(
				new BudgetSurplusAllocation("reserve", BudgetAllocationPurpose.RESERVE, "Notgroschen", new BigDecimal("1000")),
				new BudgetSurplusAllocation("holiday", BudgetAllocationPurpose.HOLIDAY, "Ferienrücklage", new BigDecimal("500")),
				new BudgetSurplusAllocation("retirement", BudgetAllocationPurpose.RETIREMENT, "Vorsorge", new BigDecimal("700")));
		// The preferences are set last because the mapping needs the category ids of the saved
		// items; the flush below writes this change.
		root.setPreferences(new BudgetPreferences(allocations, grandparents ? BudgetHouseholdType.COUPLE_65_PLUS : BudgetHouseholdType.COUPLE_WITH_CHILDREN, mapping));
		budgets.flush();
		return true;
	}

	private BudgetCategory category(Map<String, BudgetCategory> catalog, String name, BudgetCategory parent, User user) {
		// Creates an expense category only when the name is not in the map yet. The parent and
		// icon apply only on creation, and the icon is null for names without a catalog icon.
		return catalog.computeIfAbsent(name, key -> {
			BudgetCategory category = audit(new BudgetCategory(), user);
			category.setName(name);
			category.setDirection(BudgetDirection.EXPENSE);
			category.setParent(parent);
			category.setSampleData(true);
			category.setIcon(FinavitaFamilyCatalog.categoryIcons().get(name));
			return FinanceSampleDataMarker.mark(categories.save(category));
		});
	}

	private BudgetCategory incomeCategory(Map<String, BudgetCategory> catalog, String name, BudgetCategory parent, User user, BudgetIcon icon) {
		// Works like category but with INCOME direction and an icon given by the caller instead of
		// looked up from the catalog.
		return catalog.computeIfAbsent(name, key -> {
			BudgetCategory category = audit(new BudgetCategory(), user);
			category.setName(name);
			category.setDirection(BudgetDirection.INCOME);
			category.setParent(parent);
			category.setSampleData(true);
			category.setIcon(icon);
			return FinanceSampleDataMarker.mark(categories.save(category));
		});
	}

	/** Whether any sample category or account still lacks its reference icon. */
	public boolean needsReferenceIcons(Long tenantId) {
		// Uses the same conditions as fillReferenceIcons, so this is true exactly when that method
		// would change something.
		return sampleCategories(tenantId).stream().anyMatch(value -> value.getIcon() == null && FinavitaFamilyCatalog.categoryIcons().containsKey(value.getName()))
				|| sampleAccounts(tenantId).stream().anyMatch(value -> value.getIcon() == null && accountIcon(value.getName()) != null);
	}

	/**
	 * Only fills icons that are missing; an icon that is already set is never overwritten.
	 */
	private boolean fillReferenceIcons(Long tenantId) {
		boolean changed = false;
		for (BudgetCategory value : sampleCategories(tenantId)) {
			BudgetIcon icon = FinavitaFamilyCatalog.categoryIcons().get(value.getName());
			if (value.getIcon() == null && icon != null) {
				value.setIcon(icon);
				categories.save(value);
				changed = true;
			}
		}
		for (BudgetAccount value : sampleAccounts(tenantId)) {
			BudgetIcon icon = accountIcon(value.getName());
			if (value.getIcon() == null && icon != null) {
				value.setIcon(icon);
				accounts.save(value);
				changed = true;
			}
		}
		return changed;
	}

	private List<BudgetCategory> sampleCategories(Long tenantId) {
		var search = new BudgetCategorySearch();
		search.setSampleData(true);
		// Reads up to 1000 sample categories, a larger page than the 100 used when building a
		// budget.
		return categories.findAllPageBy(FinanceSampleDataMarker.<BudgetCategory>owned(tenantId).and(new BudgetCategorySpecifications().findByCriteria(search)), PageRequest.of(0, 1000)).getContent();
	}

	private List<BudgetAccount> sampleAccounts(Long tenantId) {
		var search = new BudgetAccountSearch();
		search.setSampleData(true);
		return accounts.findAllPageBy(FinanceSampleDataMarker.<BudgetAccount>owned(tenantId).and(new BudgetAccountSpecifications().findByCriteria(search)), PageRequest.of(0, 1000)).getContent();
	}

	private BudgetIcon accountIcon(String name) {
		// Recognises the main and credit card account names of either household; any other name
		// gives null.
		for (String household : List.of("Familie Keller", "Peter und Claudia Keller")) {
			if ((household + " · Hauptkonto").equals(name)) {
				return BudgetIcon.BANK;
			}
			if ((household + " · Kreditkarte").equals(name)) {
				return BudgetIcon.CARD;
			}
		}
		return null;
	}

	/**
	 * Selects only by sample flag and tenant, and at most the first 100 rows of each type.
	 */
	public void includeDeletion(Long tenantId, FinanceDeletionSearch selection) {
		var budgetSearch = new BudgetSearch();
		budgetSearch.setSampleData(true);
		var accountSearch = new BudgetAccountSearch();
		accountSearch.setSampleData(true);
		var categorySearch = new BudgetCategorySearch();
		categorySearch.setSampleData(true);
		selection.include(Budget.class, budgets.findAllPageBy(owned(new BudgetSpecifications().findByCriteria(budgetSearch), tenantId), PageRequest.of(0, 100)).getContent());
		selection.include(BudgetAccount.class, accounts.findAllPageBy(owned(new BudgetAccountSpecifications().findByCriteria(accountSearch), tenantId), PageRequest.of(0, 100)).getContent());
		selection.include(BudgetCategory.class, categories.findAllPageBy(owned(new BudgetCategorySpecifications().findByCriteria(categorySearch), tenantId), PageRequest.of(0, 100)).getContent());
	}

	private BudgetItem item(Budget budget, User user, String key, String parent, String name, BudgetDirection direction, String amount, BudgetFrequency frequency, BudgetAccount account, BudgetCategory category) {
		BudgetItem item = audit(new BudgetItem(), user);
		item.setBudget(budget);
		item.setItemKey(key);
		item.setParentKey(parent);
		item.setName(name);
		item.setDirection(direction);
		// The amount arrives as a plain decimal string; null stays null, as for the group row.
		item.setAmount(amount == null ? null : new BigDecimal(amount));
		item.setFrequency(frequency);
		// Quarterly items get payment month 1 and yearly items get month 10; other frequencies get
		// no payment month.
		if (frequency == BudgetFrequency.QUARTERLY) {
			item.setPaymentMonth(1);
		} else if (frequency == BudgetFrequency.YEARLY) {
			item.setPaymentMonth(10);
		}
		item.setAccount(account);
		item.setCategory(category);
		item.setEstimated(true);
		return item;
	}

	private <T extends BaseEntityAuditSecurity<User>> T audit(T entity, User user) {
		// The tenant and both audit users come from the one acting user, whose tenant must not be
		// null.
		entity.setTenantId(user.getTenant().getId());
		entity.setCreatedUser(user);
		entity.setModifiedUser(user);
		return entity;
	}

	private <T extends BaseEntityAuditSecurity<?>> Specification<T> owned(Specification<T> specification, Long tenantId) {
		// A null tenant fails before any query, so the sample data is never queried without a
		// tenant filter.
		if (tenantId == null) {
			throw new IllegalArgumentException("Sample data requires a tenant");
		}
		return specification.and((root, query, cb) -> cb.equal(root.get(BaseEntityAuditSecurity_.tenantId), tenantId));
	}
}
