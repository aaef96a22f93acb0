/*
 * Builds the form fields for creating or editing a budget category: a required name, a required
 * usage, and an optional parent chosen from the category tree. The constructor fills the fields
 * from the edited category, or from the initial usage and parent when it is null. It then sets up
 * a binder that only validates these fields. Callers read the results through the accessors rather
 * than through a bean.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.finance.dto.budget.BudgetCategoryNode;
import ch.horizon.finance.model.budget.BudgetCategoryUsage;
import ch.horizon.ui.util.I18nSupport;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Felder für Kategorie erstellen/Details. */
public final class BudgetCategoryFields extends VerticalLayout implements I18nSupport {

    private final TextField name = new TextField();
    private final ComboBox<BudgetCategoryUsage> usage = new ComboBox<>();
    private final ComboBox<BudgetCategoryNode> parent = new ComboBox<>();
    private final Binder<BudgetCategoryNode> binder = new Binder<>();

    public BudgetCategoryFields(List<BudgetCategoryNode> tree, BudgetCategoryNode original,
            BudgetCategoryUsage initialUsage, Long initialParent) {
        setPadding(false);
        setWidthFull();
        name.setWidthFull();
        name.setMaxLength(120);
        name.setRequiredIndicatorVisible(true);
        i18n("name").bindProperty(name, "label");
        usage.setWidthFull();
        usage.setRequiredIndicatorVisible(true);
        i18n("category.usage").bindProperty(usage, "label");
        // Labels and the sort order below use the same translation key per constant, so the list
        // appears alphabetical in the user's language.
        usage.setItemLabelGenerator((ItemLabelGenerator<BudgetCategoryUsage> & Serializable) value -> i18n("category.usage." + value.name()).get());
        usage.setItems(Arrays.stream(BudgetCategoryUsage.values())
                .sorted(Comparator.comparing(value -> i18n("category.usage." + value.name()).get())).toList());
        // When editing, the initial usage argument is ignored.
        usage.setValue(original == null ? initialUsage : original.usage());
        parent.setWidthFull();
        parent.setClearButtonVisible(true);
        i18n("category.parent").bindProperty(parent, "label");
        i18n("category.parent.help").bindProperty(parent, "helperText");
        parent.setItemLabelGenerator((ItemLabelGenerator<BudgetCategoryNode> & Serializable) BudgetCategoryNode::label);
        // The edited category and all its descendants cannot become its parent
        Set<Long> excluded = new HashSet<>();
        if (original != null) {
            excluded.add(original.id());
            // Repeats full passes over the tree until one adds no id, so all descendants are found
            // whatever the list order. Example: editing id 5 where 9 has parent 7 and 7 has parent
            // 5, with 9 listed first. Pass one adds 7, pass two adds 9, and pass three adds
            // nothing.
            boolean changed;
            do {
                changed = false;
                for (BudgetCategoryNode node : tree) {
                    if (excluded.contains(node.parentId()) && excluded.add(node.id())) {
                        changed = true;
                    }
                }
            } while (changed);
            name.setValue(original.label());
        }
        // Archived categories are hidden unless one is the current parent of the edited category,
        // so an existing assignment can still be shown.
        parent.setItems(tree.stream()
                .filter(node -> (!node.archived() || (original != null && node.id().equals(original.parentId()))) && !excluded.contains(node.id()))
                .sorted(Comparator.comparing(BudgetCategoryNode::label, String.CASE_INSENSITIVE_ORDER))
                .toList());
        Long parentId = original == null ? initialParent : original.parentId();
        // Searches the full tree rather than the filtered items. A null parent id matches no node
        // and leaves the field empty.
        tree.stream().filter(node -> node.id().equals(parentId)).findFirst().ifPresent(parent::setValue);
        binder.forField(name).withValidator((SerializablePredicate<String> & Serializable) value -> value != null && !value.isBlank(), i18n("validation.name").get())
                .bind((ValueProvider<BudgetCategoryNode, String> & Serializable) BudgetCategoryNode::label, (Setter<BudgetCategoryNode, String> & Serializable) (bean, value) -> {});
        binder.forField(usage).asRequired(i18n("category.validation.usage").get())
                .bind((ValueProvider<BudgetCategoryNode, BudgetCategoryUsage> & Serializable) BudgetCategoryNode::usage, (Setter<BudgetCategoryNode, BudgetCategoryUsage> & Serializable) (bean, value) -> {});
        add(name, usage, parent);
    }

    public Binder<BudgetCategoryNode> binder() { return binder; }
    public void setName(String value) { name.setValue(value); }
    public String name() { return name.getValue(); }
    public BudgetCategoryUsage usage() { return usage.getValue(); }
    /**
     * Returns null when the selection is cleared.
     */
    public Long parentId() { return parent.getValue() == null ? null : parent.getValue().id(); }
    @Override
    public String getI18nPrefix() { return "budget."; }
}
