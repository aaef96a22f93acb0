/*
 * Edit form for a budget category with name, usage, optional parent and icon, plus a panel showing
 * where the category is referenced. The parent picker works on BudgetCategoryNode entries from the
 * reference service's category tree: beforeSetEntity rebuilds that list for each entity, leaving
 * out the category and its whole subtree so no cycle can be picked, and the binder converts
 * between nodes and id-only BudgetCategory references through the same list. translateForm
 * relabels the fields and re-sorts the usage choices by their translated names.
 */
package ch.horizon.ui.finance.form.budget;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.budget.BudgetCategoryNode;
import ch.horizon.finance.model.budget.BudgetCategory;
import ch.horizon.finance.model.budget.BudgetCategoryUsage;
import ch.horizon.finance.model.budget.BudgetIcon;
import ch.horizon.finance.service.budget.BudgetReferenceService;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;
import ch.horizon.ui.finance.view.budget.BudgetIconSupport;
import ch.horizon.ui.finance.view.budget.BudgetReferenceUsagePanel;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

public final class BudgetCategoryForm extends FlowWorkbenchEntityForm<BudgetCategory> {
    private final BudgetReferenceService references;
    private final Consumer<BudgetCategory> archive;
    private TextField name;
    private ComboBox<BudgetIcon> icon;
    private ComboBox<BudgetCategoryUsage> usage;
    private ComboBox<BudgetCategoryNode> parent;
    private Button archiveButton;
    private BudgetReferenceUsagePanel uses;
    /**
     * Current parent candidates, replaced by beforeSetEntity and searched by the parent converter;
     * empty until the first entity is set.
     */
    private List<BudgetCategoryNode> options = List.of();

    public BudgetCategoryForm(BudgetReferenceService references, Consumer<BudgetCategory> archive) {
        super(BudgetCategory.class, "budget-category");
        this.references = references;
        this.archive = archive;
        initialize();
    }

    protected boolean useReferenceEditor() {
        return true;
    }

    protected boolean showWorkbenchEntityContext() {
        return true;
    }

    @Override
    protected String getBackToListLabel() {
        return i18n("back-to-list").get();
    }

    protected void configureForm() {
        name = new TextField();
        icon = new ComboBox<>();
        name.setRequiredIndicatorVisible(true);
        name.setMaxLength(120);
        usage = new ComboBox<>();
        usage.setRequiredIndicatorVisible(true);
        // Usage captions use the raw constant name after usage., unlike icon keys, which are
        // lowercased.
        usage.setItemLabelGenerator((ItemLabelGenerator<BudgetCategoryUsage> & Serializable) value -> i18n("usage." + value.name()).get());
        parent = new ComboBox<>();
        // The clear button lets the user remove the parent, which the converter turns into a null
        // parent.
        parent.setClearButtonVisible(true);
        parent.setItemLabelGenerator((ItemLabelGenerator<BudgetCategoryNode> & Serializable) BudgetCategoryNode::label);
        archiveButton = new Button(VaadinIcon.ARCHIVE.create(),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> archive.accept(getEntity()));
        addHeaderAction(archiveButton);
        configureWorkbenchLayout();
        uses = new BudgetReferenceUsagePanel(references, false);
        initializeForm(name, usage, parent, icon, uses);
        addSpan2Class(uses);
        addFieldClass(icon);
        addSpan2Class(icon);
        addPrimaryFieldClass(name);
        addSpan2Class(name);
        addFieldClass(usage);
        addSpan2Class(usage);
        addFieldClass(parent);
        addSpan2Class(parent);
        configureWorkbenchActionBar();
    }

    @Override
    protected void configureBinder(Binder<BudgetCategory> binder) {
        binder.forField(icon).bind(
                (ValueProvider<BudgetCategory, BudgetIcon> & Serializable) BudgetCategory::getIcon,
                (Setter<BudgetCategory, BudgetIcon> & Serializable) BudgetCategory::setIcon);
        binder.forField(name).asRequired(i18n("validation.name").get())
                .withValidator(
                        (SerializablePredicate<String> & Serializable) value -> !value.isBlank(),
                        i18n("validation.name").get())
                .bind((ValueProvider<BudgetCategory, String> & Serializable) BudgetCategory::getName,
                        (Setter<BudgetCategory, String> & Serializable) BudgetCategory::setName);
        // Required but without a blank check; beforeSetEntity fills in BOTH when an entity arrives
        // without a usage.
        binder.forField(usage).asRequired(i18n("validation.usage").get())
                .bind((ValueProvider<BudgetCategory, BudgetCategoryUsage> & Serializable) BudgetCategory::getUsage,
                        (Setter<BudgetCategory, BudgetCategoryUsage> & Serializable) BudgetCategory::setUsage);
        // Model to field: the stored parent is matched by id against options, so a parent that is
        // not in that list shows as an empty selection.
        binder.forField(parent).withConverter(
                (SerializableFunction<BudgetCategoryNode, BudgetCategory> & Serializable) value -> {
                    if (value == null) {
                        return null;
                    }
                    var reference = new BudgetCategory();
                    reference.setId(value.id());
                    return reference;
                },
                (SerializableFunction<BudgetCategory, BudgetCategoryNode> & Serializable) value -> value == null ? null
                        : options.stream().filter(node -> node.id().equals(value.getId())).findFirst().orElse(null))
                .bind((ValueProvider<BudgetCategory, BudgetCategory> & Serializable) BudgetCategory::getParent,
                        (Setter<BudgetCategory, BudgetCategory> & Serializable) BudgetCategory::setParent);
    }

    @Override
    protected void beforeSetEntity(BudgetCategory value) {
        // The usage panel is refreshed before the null check, so a null entity also updates it.
        uses.showUsage(value == null ? null : value.getId());
        if (value == null) {
            return;
        }
        // The entity itself is changed here: a missing usage is set to BOTH before the form shows
        // it.
        if (value.getUsage() == null) {
            value.setUsage(BudgetCategoryUsage.BOTH);
        }
        var tree = references.categoryTree();
        // Exclude the category itself and all of its descendants as possible parents
        Set<Long> excluded = new HashSet<>();
        if (value.getId() != null) {
            excluded.add(value.getId());
        }
        // Full passes over the flat tree repeat until one adds nothing, since a child may be
        // listed before its parent. Example: excluding 5, with 8 under 5 and 12 under 8 listed as
        // 12 then 8: pass one adds 8, pass two adds 12, pass three adds nothing and ends the loop.
        // A new category without an id excludes nothing.
        var changed = true;
        while (changed) {
            changed = false;
            for (var node : tree) {
                // add returns false for an id already present, so a pass only counts as a change
                // when the set really grew; this is what ends the loop.
                if (excluded.contains(node.parentId()) && excluded.add(node.id())) {
                    changed = true;
                }
            }
        }
        var currentParent = value.getParent() == null ? null : value.getParent().getId();
        // Archived categories are dropped unless one is the current parent, so an existing link to
        // an archived parent still shows. Captions are sorted with a Collator for the form's
        // locale.
        options = tree.stream()
                .filter(node -> !excluded.contains(node.id())
                        && (!node.archived() || node.id().equals(currentParent)))
                .sorted(Comparator.comparing(BudgetCategoryNode::label, Collator.getInstance(getLocale())))
                .toList();
        // options is assigned before the items are set, so the converter and the picker work from
        // the same list.
        parent.setItems(options);
    }

    protected void setButtonVisibility(Boolean insert) {
        // The second flag is true only for a stored, archived category; a null insert flag counts
        // as false.
        setButtonsVisible(true, !Boolean.TRUE.equals(insert) && getEntity() != null && getEntity().isArchived(), true);
        // The archive button shows only for an existing category that is not archived and is
        // disabled for demo users; unlike the account form it never offers restore.
        archiveButton.setVisible(!Boolean.TRUE.equals(insert) && getEntity() != null && !getEntity().isArchived());
        archiveButton.setEnabled(!DemoAccess.isDemo());
    }

    @Override
    protected void translateForm(Binder<BudgetCategory> binder) {
        super.translateForm(binder);
        name.setLabel(i18n("name").get());
        icon.setLabel(i18n("icon").get());
        icon.setPlaceholder(i18n("icon.empty").get());
        icon.setHelperText(i18n("icon.help").get());
        BudgetIconSupport.selection(icon, value -> i18n(value.name().toLowerCase(Locale.ROOT))
                .prefix("budget.icon.").get(), getLocale());
        usage.setLabel(i18n("usage").get());
        // The selection is saved before the items are replaced and set again afterwards.
        var selected = usage.getValue();
        // Usage choices are ordered by their translated caption with a locale Collator, so the
        // order follows the language in use.
        usage.setItems(Arrays.stream(BudgetCategoryUsage.values())
                .sorted(Comparator.comparing(value -> i18n("usage." + value.name()).get(),
                        Collator.getInstance(getLocale())))
                .toList());
        usage.setValue(selected);
        parent.setLabel(i18n("parent").get());
        parent.setHelperText(i18n("parent.help").get());
        archiveButton.setText(i18n("archive").prefix("budget.").get());
        // The same delete text serves as caption, accessible name and tooltip of the delete
        // button.
        getDeleteButton().setText(i18n("delete").get());
        getDeleteButton().setAriaLabel(i18n("delete").get());
        getDeleteButton().setTooltipText(i18n("delete").get());
    }

    @Override
    protected String getDeleteConfirmationTitle(BudgetCategory target) {
        // Title, action label and button all use the single delete key; only the message differs
        // and names the category.
        return i18n("delete").get();
    }

    @Override
    protected String getDeleteConfirmationMessage(BudgetCategory target) {
        return i18n("delete.confirm").params(target.getLabel()).get();
    }

    @Override
    protected String getDeleteConfirmationActionLabel(BudgetCategory target) {
        return i18n("delete").get();
    }

    public String getI18nPrefix() {
        return "budget.category.";
    }
}
