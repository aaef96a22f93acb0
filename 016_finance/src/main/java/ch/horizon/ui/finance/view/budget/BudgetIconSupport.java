package ch.horizon.ui.finance.view.budget;

import ch.horizon.finance.dto.budget.BudgetCategoryNode;
import ch.horizon.finance.dto.budget.BudgetEntry;
import ch.horizon.finance.dto.budget.BudgetOption;
import ch.horizon.finance.dto.budget.BudgetSnapshot;
import ch.horizon.finance.model.budget.BudgetIcon;
import ch.horizon.ui.base.util.IconTextRenderer;

import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

@SuppressWarnings("java:S6548")
public final class BudgetIconSupport {
	private BudgetIconSupport() { /* utility */ }

	/// Returns a neutral icon when the optional value is absent.
	public static VaadinIcon icon(BudgetIcon value) { if (value == null) return VaadinIcon.LIST; return switch(value) { case HOME -> VaadinIcon.HOME; case SHOPPING -> VaadinIcon.CART; case HEALTH -> VaadinIcon.HEART; case EDUCATION -> VaadinIcon.ACADEMY_CAP; case MOBILITY -> VaadinIcon.CAR; case TAX -> VaadinIcon.INVOICE; case LEISURE -> VaadinIcon.SMILEY_O; case HOLIDAY -> VaadinIcon.AIRPLANE; case CLOTHING -> VaadinIcon.SHOP; case INCOME -> VaadinIcon.BRIEFCASE; case PENSION -> VaadinIcon.CLOCK; case BANK -> VaadinIcon.INSTITUTION; case CARD -> VaadinIcon.CREDIT_CARD; case CASH -> VaadinIcon.MONEY; case SAVINGS -> VaadinIcon.PIGGY_BANK; case UTILITIES -> VaadinIcon.BOLT; case INSURANCE -> VaadinIcon.SHIELD; }; }

	/// Configures an optional icon picker with a clear button, names rendered
	/// through the shared icon/text helper and sorted by the given locale's collation.
	public static void selection(ComboBox<BudgetIcon> field, Function<BudgetIcon, String> label, Locale locale) {
		// The current value is kept and restored so the choice survives replacing the items.
		BudgetIcon selected = field.getValue();
		field.setClearButtonVisible(true);
		field.setItemLabelGenerator(label::apply);
		field.setRenderer(IconTextRenderer.create(BudgetIconSupport::icon, label));
		field.setItems(Arrays.stream(BudgetIcon.values())
				.sorted(Comparator.comparing(label, Collator.getInstance(locale))).toList());
		field.setValue(selected);
	}

	/// Resolves a category icon from itself or its nearest ancestor, nearest first.
	public static BudgetIcon category(Long id, Map<Long, BudgetOption> categories) {
		if (id == null) return null;
		final Set<Long> visited = new HashSet<>();
		// The visited set ends the walk at a cycle in parent links, and a missing parent also ends
		// it, returning null. Example: A without an icon, whose parent B has HOME, resolves to
		// HOME.
		for (BudgetOption current = categories.get(id); current != null && visited.add(current.id());
				current = current.parentId() == null ? null : categories.get(current.parentId()))
			if (current.icon() != null) return current.icon();
		return null;
	}

	/// Resolves every node's inherited icon against one option index, falling back
	/// to a generic tag icon when no ancestor defines one.
	public static Map<Long, VaadinIcon> categoryIcons(List<BudgetCategoryNode> nodes) {
		// toMap throws IllegalStateException if two nodes share an id.
		final Map<Long, BudgetOption> options = nodes.stream().collect(Collectors.toMap(BudgetCategoryNode::id,
				node -> new BudgetOption(node.id(), node.label(), node.archived(), null, node.usage(),
						node.parentId(), node.icon())));
		final Map<Long, VaadinIcon> result = new HashMap<>();
		// Nodes without an icon on themselves or any ancestor get TAGS here, whereas icon(null)
		// would give LIST.
		nodes.forEach(node -> result.put(node.id(), category(node.id(), options) == null
				? VaadinIcon.TAGS : icon(category(node.id(), options))));
		return result;
	}

	/// Resolves a leaf's category icon or a coherent area icon for a group.
	public static VaadinIcon entry(BudgetSnapshot snapshot, BudgetEntry entry) {
		if (!entry.group()) return icon(category(entry.categoryId(), snapshot.categories()));
		// Only direct children, matched by parentKey, decide a group's icon.
		return area(snapshot, snapshot.draft().entries().stream().filter(child->entry.key().equals(child.parentKey())).toList());
	}

	public static VaadinIcon area(BudgetSnapshot snapshot, List<BudgetEntry> entries) {
		// Children without a category icon add null to the set, so one child with an icon mixed
		// with one without gives LIST.
		Set<BudgetIcon> icons = entries.stream().map(child -> category(child.categoryId(), snapshot.categories())).collect(Collectors.toSet());
		// Empty or mixed children give LIST. Children that all lack an icon also end in LIST
		// through icon(null).
		return icons.size() == 1 ? icon(icons.iterator().next()) : VaadinIcon.LIST;
	}
}
