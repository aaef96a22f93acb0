/*
 * Compares each category suggestion with the existing category nodes by label. It then sorts each
 * suggestion into one of three cases: present (it already exists), protected (it cannot be
 * toggled) or unavailable (it cannot be added). For each template, "simple" and "detailed", and
 * each usage it builds a checkbox group; only the groups of the chosen template are visible. A
 * listener on each group keeps parents and children consistent. `selection()` and `removals()`
 * derive the current additions and deletions, and computed signals use them to drive the impact
 * text and the Apply button. Apply calls `updateCategorySuggestions`, asking for confirmation
 * first when categories would be deleted, then closes and hands the created nodes to the callback.
 */
package ch.horizon.ui.finance.dialog.budget;

import ch.horizon.core.data.base.exception.DemoWriteDeniedException;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.budget.BudgetCategoryNode;
import ch.horizon.finance.model.budget.BudgetCategorySuggestion;
import ch.horizon.finance.model.budget.BudgetCategoryUsage;
import ch.horizon.finance.model.budget.BudgetDirection;
import ch.horizon.finance.service.budget.BudgetReferenceService;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.base.dialog.GuardedWorkbenchDialog;
import ch.horizon.ui.base.workbench.WorkbenchChoiceFilter;
import ch.horizon.ui.base.workbench.WorkbenchChoiceFilterBar;
import ch.horizon.ui.base.workbench.WorkbenchValidationSummary;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.CheckboxGroup;
import com.vaadin.flow.component.checkbox.CheckboxGroupVariant;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.SignalComputation;
import com.vaadin.flow.signals.local.ValueSignal;

import jakarta.persistence.EntityNotFoundException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.dao.ConcurrencyFailureException;

/// Optional category proposals, offered as a simple or a detailed template.
public final class BudgetCategorySuggestionsDialog extends GuardedWorkbenchDialog {

    /**
     * Template name mapped to its usage groups; both templates are built up front, so switching
     * template only changes visibility.
     */
    private final Map<String, List<CheckboxGroup<BudgetCategorySuggestion>>> choices = new HashMap<>();
    /**
     * Key presence means the suggestion already exists; the value is the first matching node.
     */
    private final Map<BudgetCategorySuggestion, BudgetCategoryNode> present = new HashMap<>();
    private final WorkbenchChoiceFilter<String> template = new WorkbenchChoiceFilter<>();
    /**
     * Protected suggestions cannot be toggled and are never counted as removals.
     */
    private final Set<BudgetCategorySuggestion> protectedChoices = EnumSet.noneOf(BudgetCategorySuggestion.class);
    /**
     * Missing suggestions that cannot be added; they are left out of the preselection.
     */
    private final Set<BudgetCategorySuggestion> unavailable = EnumSet.noneOf(BudgetCategorySuggestion.class);
    /**
     * The selection right after construction, with the simple template preselected;
     * `hasUnsavedChanges` compares against it.
     */
    private Set<BudgetCategorySuggestion> initial = Set.of();
    private boolean completed;

    public BudgetCategorySuggestionsDialog(BudgetReferenceService references,
                                           List<BudgetCategoryNode> existing,
                                           BudgetDirection direction,
                                           Consumer<List<BudgetCategoryNode>> applied) {
        this(references, existing, direction, applied, new VerticalLayout());
    }

    private BudgetCategorySuggestionsDialog(BudgetReferenceService references,
                                            List<BudgetCategoryNode> existing,
                                            BudgetDirection direction,
                                            Consumer<List<BudgetCategoryNode>> applied,
                                            VerticalLayout content) {
        super(content);
        setModality(ModalityMode.STRICT);
        i18n("category.suggestions.title").bindProperty(this, "headerTitle");
        content.setPadding(false);
        content.setWidthFull();
        // Compared with node ids below, so a present suggestion whose node is in use is protected.
        var usedCategories = references.usedCategorySuggestionIds();

        for (var candidate : BudgetCategorySuggestion.values()) {
            var matches = existing.stream().filter(node -> candidate.matches(node.label())).toList();
            if (!matches.isEmpty()) {
                present.put(candidate, matches.getFirst());
                // Protected when the label is ambiguous (more than one node matches), when the
                // node is archived, or when it is used.
                if (matches.size() != 1 || matches.getFirst().archived()
                        || usedCategories.contains(matches.getFirst().id())) {
                    protectedChoices.add(candidate);
                }
            }
        }
        // A present category with children outside the suggestions must not be removed.
        for (var parent : present.entrySet()) {
            // Example: a present parent node with id 5 has a child "Garage" that matches no
            // suggestion, so that parent becomes protected.
            if (existing.stream().anyMatch(node -> parent.getValue().id().equals(node.parentId())
                    && present.values().stream().noneMatch(known -> known.id().equals(node.id())))) {
                protectedChoices.add(parent.getKey());
            }
        }
        for (var candidate : BudgetCategorySuggestion.values()) {
            var parent = present.get(candidate.parent());
            // A missing suggestion cannot be added under an archived parent or one whose usage doesn't fit.
            if (!present.containsKey(candidate) && parent != null && (parent.archived() || parent.usage() != BudgetCategoryUsage.BOTH && parent.usage() != candidate.usage())) {
                unavailable.add(candidate);
            }
        }
        // Parents of protected suggestions are protected as well.
        protectedChoices.stream().map(BudgetCategorySuggestion::parent).filter(Objects::nonNull)
                .toList().forEach(protectedChoices::add);

        Paragraph intro = new Paragraph();
        i18n("category.suggestions.intro").bindText(intro);
        Paragraph help = new Paragraph();
        i18n("category.suggestions.help").bindText(help);
        WorkbenchValidationSummary errors = new WorkbenchValidationSummary();
        template.setItems("simple", "detailed");
        template.setItemLabelGenerator((ItemLabelGenerator<String> & Serializable) item ->
                i18n("category.suggestions.template." + item).get());
        template.setValue("simple");
        WorkbenchChoiceFilterBar filters = new WorkbenchChoiceFilterBar();
        filters.addFilter(template, i18n("category.suggestions.template.label"));
        content.add(intro, filters, help, errors);
        // A read-only view of the template choice, mapped below to the visibility of each
        // template's controls.
        Signal<String> mode = valueSignal(template).asReadonly();

        for (var suggestionTemplate : List.of("simple", "detailed")) {
            var templateChoices = new ArrayList<CheckboxGroup<BudgetCategorySuggestion>>();
            choices.put(suggestionTemplate, templateChoices);
            var description = new Paragraph();
            i18n("category.suggestions.template." + suggestionTemplate + ".help").bindText(description);
            // Only the description and groups of the chosen template are visible.
            description.bindVisible(mode.map(suggestionTemplate::equals));
            content.add(description);
            for (var usage : List.of(BudgetCategoryUsage.INCOME, BudgetCategoryUsage.EXPENSE)) {
                // With a direction given, only the usages that support it are offered.
                if (direction != null && !usage.supports(direction)) {
                    continue;
                }
                var choiceGroup = new CheckboxGroup<BudgetCategorySuggestion>();
                choiceGroup.setWidthFull();
                choiceGroup.addThemeVariants(CheckboxGroupVariant.LUMO_VERTICAL);
                i18n("category.usage." + usage.name()).bindProperty(choiceGroup, "label");
                i18n("category.usage." + usage.name()).bindProperty(choiceGroup, "accessibleName");
                // A `Span` placed in the group's `label` slot carries the same localized text as
                // the label property.
                var groupLabel = new Span();
                groupLabel.getElement().setAttribute("slot", "label");
                i18n("category.usage." + usage.name()).bindText(groupLabel);
                choiceGroup.getElement().appendChild(groupLabel.getElement());
                // The simple template offers only suggestions flagged `includedInSimpleTemplate`.
                // Sorting by `order` puts each child right after its parent.
                var suggestions = Arrays.stream(BudgetCategorySuggestion.values())
                        .filter(value -> value.usage() == usage
                                && ("detailed".equals(suggestionTemplate) || value.includedInSimpleTemplate()))
                        .sorted(Comparator.comparingInt(this::order)).toList();
                choiceGroup.setItems(suggestions);
                choiceGroup.setItemLabelGenerator((ItemLabelGenerator<BudgetCategorySuggestion> & Serializable)
                        this::previewLabel);
                // Protected and unavailable suggestions are shown but cannot be toggled.
                choiceGroup.setItemEnabledProvider((SerializablePredicate<BudgetCategorySuggestion> & Serializable)
                        value -> !protectedChoices.contains(value) && !unavailable.contains(value));
                // Present and protected suggestions start ticked as well, so by default nothing
                // counts as a removal.
                choiceGroup.setValue(suggestions.stream().filter(value -> !unavailable.contains(value))
                        .collect(Collectors.toSet()));
                // Remembers the last corrected selection, so the listener can tell which parent
                // was just unticked.
                var selectionBeforeChange = new ValueSignal<>(choiceGroup.getValue());
                // Example: parent P and child C are both ticked and the user unticks P, so C is
                // unticked too. If C is protected it stays, and the parent pass then re-adds P.
                // Ticking C alone also re-adds P. The value is set back only when the correction
                // differs from the incoming selection.
                dependsOn(choiceGroup, selection -> {
                    var corrected = EnumSet.noneOf(BudgetCategorySuggestion.class);
                    corrected.addAll(selection);
                    for (var value : suggestions) {
                        if (value.parent() != null && selectionBeforeChange.peek().contains(value.parent())
                                && !selection.contains(value.parent()) && !protectedChoices.contains(value)) {
                            corrected.remove(value);
                        }
                    }
                    corrected.stream().map(BudgetCategorySuggestion::parent).filter(Objects::nonNull)
                            .toList().forEach(corrected::add);
                    selectionBeforeChange.set(Set.copyOf(corrected));
                    if (!corrected.equals(selection)) {
                        choiceGroup.setValue(corrected);
                    }
                });
                choiceGroup.bindVisible(mode.map(suggestionTemplate::equals));
                templateChoices.add(choiceGroup);
                content.add(choiceGroup);
            }
        }
        initial = selection();
        // Read-only value signals of the groups of both templates, read inside the computations
        // below so they recompute on any change.
        var allGroups = choices.values().stream().flatMap(List::stream).map(group -> valueSignal(group).asReadonly()).toList();
        var changed = Signal.computed((SignalComputation<Boolean> & Serializable) () -> {
            mode.get();
            allGroups.forEach(Signal::get);
            // A change exists when a selected suggestion is not yet present, or when some present
            // suggestion would be removed.
            return selection().stream().anyMatch(value -> !present.containsKey(value)) || !removals().isEmpty();
        });
        var impact = new Paragraph();
        impact.bindText(Signal.computed((SignalComputation<String> & Serializable) () -> {
            mode.get();
            allGroups.forEach(Signal::get);
            // Additions count only selected suggestions without an existing node, which gives the
            // first parameter of the impact text.
            long additions = selection().stream().filter(value -> !present.containsKey(value)).count();
            return i18n("category.suggestions.impact").params(additions, removals().size()).get();
        }));
        content.add(impact);

        var reset = new Button();
        i18n("category.suggestions.reset").bindText(reset);
        // Leaves only protected items ticked in the chosen template's groups. Every other present
        // suggestion there therefore turns into a removal.
        reset.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) _ ->
                choices.get(template.getValue()).forEach(choiceGroup -> choiceGroup.setValue(choiceGroup.getValue().stream()
                        .filter(protectedChoices::contains).collect(Collectors.toSet()))));
        content.add(reset);
        var cancel = new Button();
        i18n("cancel").bindText(cancel);
        cancel.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) _ -> close());
        var apply = new Button();
        i18n("category.suggestions.apply").bindText(apply);
        apply.bindEnabled(Signal.computed((SignalComputation<Boolean> & Serializable) () ->
                changed.get() && !DemoAccess.isDemo()));
        // Shared by the direct click and the confirm dialog's accept action.
        Runnable save = () -> {
            if (completed) {
                return;
            }
            errors.clear();
            try {
                // The full selection, including already present suggestions, is sent together with
                // the removals; the nodes the service returns go to the callback.
                var created = references.updateCategorySuggestions(selection(), removals(), getLocale());
                completed = true;
                closeWithoutConfirmation();
                applied.accept(created);
            } catch (DemoWriteDeniedException _) {
                showError(errors, "demo");
            } catch (ConcurrencyFailureException | EntityNotFoundException _) {
                showError(errors, "conflict");
            } catch (IllegalArgumentException exception) {
                // The exception message is read as a message key: `deleteUsed` maps to the
                // reset-blocked text, `limit` to the limit text, and anything else to the generic
                // suggestions text.
                var key = exception.getMessage();
                showError(errors, "budget.category.validation.deleteUsed".equals(key)
                        ? "category.suggestions.resetBlocked"
                        : "budget.category.validation.limit".equals(key)
                        ? "category.validation.limit"
                        : "category.validation.suggestions");
            }
        };
        apply.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) _ -> {
            // Asks for confirmation only when something would be deleted, and shows how many in
            // the message.
            if (removals().isEmpty()) {
                save.run();
            } else {
                new ConfirmDialog(i18n("category.suggestions.reset.title").get(),
                        i18n("category.suggestions.reset.confirm").params(removals().size()).get(),
                        i18n("category.suggestions.apply").get(), i18n("cancel").get(), save::run).open();
            }
        });
        configureEditorActions(cancel, apply);
        getFooter().add(cancel, apply);
    }

    private int order(BudgetCategorySuggestion value) {
        // Example: a top-level suggestion with ordinal 3 gets 300, and its child with ordinal 12
        // gets 312, so it sorts directly after the parent.
        return (value.parent() == null ? value.ordinal() : value.parent().ordinal()) * 100
                + (value.parent() == null ? 0 : value.ordinal());
    }

    /**
     * Children are shown as "Parent › Child". The unavailable marker takes precedence over
     * protected, and protected over exists.
     */
    private String previewLabel(BudgetCategorySuggestion value) {
        var label = value.parent() == null ? value.label(getLocale())
                : value.parent().label(getLocale()) + " › " + value.label(getLocale());
        if (unavailable.contains(value)) {
            return i18n("category.suggestions.unavailable").params(label).get();
        }
        if (protectedChoices.contains(value)) {
            return i18n("category.suggestions.protected").params(label).get();
        }
        // Existing categories are marked, not deselected.
        return present.containsKey(value) ? i18n("category.suggestions.exists").params(label).get() : label;
    }

    private Map<Long, Integer> removals() {
        var selected = selection();
        // Covers only the chosen template's items that are present, not protected and not
        // selected, and maps each node's id to its version.
        return choices.get(template.getValue()).stream().flatMap(group -> group.getListDataView().getItems())
                .filter(present::containsKey).filter(value -> !protectedChoices.contains(value))
                .filter(value -> !selected.contains(value)).map(present::get)
                .collect(Collectors.toMap(BudgetCategoryNode::id, BudgetCategoryNode::version));
    }

    private void showError(WorkbenchValidationSummary errors, String key) {
        errors.showFields(i18n("form.validation-summary.reference").prefix("global.").get(), List.of(),
                List.of(i18n(key).get()), component -> {
        });
    }

    private Set<BudgetCategorySuggestion> selection() {
        var values = EnumSet.noneOf(BudgetCategorySuggestion.class);
        // `getOrDefault` yields an empty selection when the current template has no groups.
        choices.getOrDefault(template.getValue(), List.of())
                .forEach(group -> values.addAll(group.getValue()));
        // Selected children always bring their parent along.
        values.stream().map(BudgetCategorySuggestion::parent).filter(Objects::nonNull)
                .toList().forEach(values::add);
        // Returns an immutable copy, so the equality check against `initial` compares plain sets.
        return Set.copyOf(values);
    }

    @Override
    protected boolean hasUnsavedChanges() {
        // The untouched simple template does not count as a change.
        return !completed && ("simple".equals(template.getValue()) ? !initial.equals(selection()) : true);
    }

    @Override
    public String getI18nPrefix() {
        // Keys without an explicit prefix resolve under `budget.`.
        return "budget.";
    }
}
