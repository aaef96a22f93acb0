/*
 * Builds the editor for one budget entry, binding field labels and texts to translation keys and
 * filling the fields from an existing entry when one is given. Signals derive the payment-month
 * preview, the monthly reserve text, the suggestions button's visibility and the category icons
 * from the selected frequency, month, amount and direction and from the loaded category tree. The
 * binder only validates, because every setter it binds is empty, so callers check validate() and
 * then read the result from entry(). Creating or editing an account or category opens a dialog
 * that saves through the reference service; the category tree is then reloaded and the picker
 * rebuilt.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.budget.BudgetCategoryNode;
import ch.horizon.finance.dto.budget.BudgetEntry;
import ch.horizon.finance.dto.budget.BudgetOption;
import ch.horizon.finance.model.budget.BudgetCategoryUsage;
import ch.horizon.finance.model.budget.BudgetDirection;
import ch.horizon.finance.model.budget.BudgetFrequency;
import ch.horizon.finance.service.budget.BudgetPaymentCalculator;
import ch.horizon.finance.service.budget.BudgetReferenceService;
import ch.horizon.ui.base.form.MoneyFieldValidationSupport;
import ch.horizon.ui.base.form.ReactiveSupport;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.util.IconTextRenderer;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.workbench.WorkbenchTreePicker;
import ch.horizon.ui.finance.dialog.budget.BudgetCategorySuggestionsDialog;
import ch.horizon.ui.finance.dialog.budget.BudgetDialog;
import ch.horizon.ui.util.I18nSupport;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.data.domain.PageRequest;

/**
 * Compact editor fields shared by standalone budget items and generated split items.
 */
public final class BudgetItemFields extends VerticalLayout implements I18nSupport, ReactiveSupport {

    private final TextField name = new TextField();
    private final ComboBox<BudgetDirection> direction = new ComboBox<>();
    private final BigDecimalField amount = new BigDecimalField();
    private final ComboBox<BudgetFrequency> frequency = new ComboBox<>();
    private final ComboBox<Month> paymentMonth = new ComboBox<>();
    private final Checkbox estimated = new Checkbox();
    private final ComboBox<BudgetOption> account = new ComboBox<>();
    /**
     * The picker builds its tree from each option's id and parent id, so options whose parent is
     * missing from the rows cannot hang under it.
     */
    private final WorkbenchTreePicker<BudgetOption> category = new WorkbenchTreePicker<>(
            BudgetOption::id,
            BudgetOption::parentId,
            BudgetOption::label);
    private final TextArea note = new TextArea();
    /**
     * Holds the last category tree read from the reference service; it is replaced after every
     * category save or suggestion run so that icons, picker rows and the suggestions button follow
     * it.
     */
    private final ValueSignal<List<BudgetCategoryNode>> categoryInventory = new ValueSignal<>(List.of());
    /**
     * Recomputed whenever the inventory changes; the icon provider reads it with peek, so drawing
     * an icon does not subscribe to it.
     */
    private final Signal<Map<Long, VaadinIcon>> categoryIcons = Signal.computed(
            () -> BudgetIconSupport.categoryIcons(categoryInventory.get()));
    /**
     * Null means a new entry; when set, it decides the key, parent key and group flag written by
     * entry() and supplies the starting field values.
     */
    private final BudgetEntry original;
    private final Binder<BudgetEntry> binder = new Binder<>();

    /**
     * Full layout without a split currency, so the amount keeps its plain label and the reserve
     * line never shows, because its visibility requires a currency.
     */
    public BudgetItemFields(
            BudgetReferenceService references,
            BudgetEntry original) {
        this(references, original, false, null);
    }

    /**
     * Full layout like the public two-argument form, but the amount label names the currency and
     * the monthly reserve can appear.
     */
    static BudgetItemFields planning(
            BudgetReferenceService references,
            BudgetEntry original,
            Currency splitCurrency) {
        return new BudgetItemFields(references, original, false, splitCurrency);
    }

    /**
     * Compact split layout: the amount becomes required and the fields are rearranged at the end
     * of the constructor.
     */
    public BudgetItemFields(
            BudgetReferenceService references,
            BudgetEntry original,
            Currency splitCurrency) {
        this(references, original, true, splitCurrency);
    }

    private BudgetItemFields(
            BudgetReferenceService references,
            BudgetEntry original,
            boolean compactSplit,
            Currency splitCurrency) {
        this.original = original;
        setPadding(false);
        setWidthFull();

        i18n("name").bindProperty(name, "label");
        name.setRequiredIndicatorVisible(true);
        name.setMaxLength(255);

        i18n("direction").bindProperty(direction, "label");
        // Directions are ordered by their translated label, resolved once here, so the order
        // follows the language active at construction.
        direction.setItems(Arrays.stream(BudgetDirection.values())
                .sorted(Comparator.comparing(value -> i18n("direction." + value.name()).get()))
                .toList());
        direction.setItemLabelGenerator(value -> i18n("direction." + value.name()).get());
        direction.setValue(original == null ? BudgetDirection.EXPENSE : original.direction());
        // Direction is locked for child items (those with a parent key) and for groups, while new
        // entries keep it editable.
        direction.setReadOnly(original != null && (original.parentKey() != null || original.group()));

        if (splitCurrency == null) {
            i18n("amount").bindProperty(amount, "label");
        } else {
            i18n("split.amount.currency").params(splitCurrency.name()).bindProperty(amount, "label");
        }
        if (!compactSplit) {
            i18n("amount.help").bindProperty(amount, "helperText");
        }

        i18n("frequency").bindProperty(frequency, "label");
        frequency.setItems(BudgetFrequency.values());
        frequency.setItemLabelGenerator(value -> i18n("frequency." + value.name()).get());
        frequency.setValue(original == null ? BudgetFrequency.MONTHLY : original.frequency());

        i18n("paymentMonth").bindProperty(paymentMonth, "label");
        i18n("paymentMonth.help").bindProperty(paymentMonth, "helperText");
        i18n("paymentMonth.open").bindProperty(paymentMonth, "placeholder");
        paymentMonth.setItems(Month.values());
        paymentMonth.setItemLabelGenerator(value -> value.getDisplayName(TextStyle.FULL, getLocale()));
        paymentMonth.setClearButtonVisible(true);
        var paymentPreview = new Paragraph();
        paymentPreview.addClassName("budget-payment-preview");
        var selectedFrequency = valueSignal(frequency);
        var selectedMonth = valueSignal(paymentMonth);
        var locale = UIContext.localeSignal();
        // Reading the locale first makes the text recompute on a language change; monthly items
        // get a fixed text, other frequencies get the months from the calculator, given the month
        // number 1 to 12 or null, and an empty result shows the missing-month hint.
        paymentPreview.bindText(Signal.computed(() -> {
            var language = locale.get();
            if (selectedFrequency.get() == BudgetFrequency.MONTHLY) {
                return i18n("paymentMonth.everyMonth").get();
            }
            var months = BudgetPaymentCalculator.paymentMonths(selectedFrequency.get(),
                    selectedMonth.get() == null ? null : selectedMonth.get().getValue());
            return months.isEmpty()
                    ? i18n("paymentMonth.missing").get()
                    : i18n("paymentMonth.preview")
                    .params(months.stream()
                            .map(month -> month.getDisplayName(TextStyle.FULL, language))
                            .collect(Collectors.joining(", ")))
                    .get();
        }));
        paymentPreview.setVisible(original == null || !original.group());
        var reserve = new Paragraph();
        reserve.addClassName("sensitive-data");
        var selectedAmount = observedValueSignal(amount);
        var selectedDirection = valueSignal(direction);
        // The reserve line shows only for non-monthly expenses with an amount, in a currency-aware
        // mode and outside groups.
        reserve.bindVisible(Signal.computed(() -> selectedFrequency.get() != BudgetFrequency.MONTHLY
                && selectedDirection.get() == BudgetDirection.EXPENSE
                && selectedAmount.get() != null
                && splitCurrency != null
                && (original == null || !original.group())));
        // Divides the annualized amount by 12, rounded half-up to two decimals, so an annualized
        // 1000 reads as 83.33 per month; the bare locale read makes the formatting refresh on a
        // language change.
        reserve.bindText(Signal.computed(() -> {
            locale.get();
            var value = selectedAmount.get();
            var rhythm = selectedFrequency.get();
            return value == null || rhythm == null || splitCurrency == null
                    ? ""
                    : i18n("reserve.monthly").params(FormatUtil.formatCurrency(
                    rhythm.annualize(value).divide(BigDecimal.valueOf(12), 2, RoundingMode.HALF_UP),
                    splitCurrency)).get();
        }));
        // Choosing a month only matters for non-monthly items that are not groups, so the field is
        // hidden otherwise.
        bindVisibility(frequency, paymentMonth,
                value -> value != null && value != BudgetFrequency.MONTHLY
                        && (original == null || !original.group()));

        i18n("estimated").bindProperty(estimated, "label");
        // New entries start marked as estimated; existing ones keep their stored flag.
        estimated.setValue(original == null || original.estimated());

        i18n("account").bindProperty(account, "label");
        i18n("category").bindProperty(category, "label");
        // Categories missing from the icon map, for example right after a reload, fall back to the
        // tags icon.
        category.setIconProvider(value -> categoryIcons.peek()
                .getOrDefault(value.id(), VaadinIcon.TAGS));
        account.setClearButtonVisible(true);
        account.setItemLabelGenerator(BudgetOption::label);
        account.setRenderer(IconTextRenderer.create(
                value -> BudgetIconSupport.icon(value.icon()),
                BudgetOption::label));
        // Loads accounts lazily: the typed filter, or an empty string, and the combo box's page
        // and page size are passed straight to the service.
        account.setItems(query -> references.availableAccounts(query.getFilter().orElse(""), PageRequest.of(query.getPage(),
                        query.getPageSize()))
                .stream());
        account.setAllowCustomValue(true);
        // Text that matches no account opens the create dialog prefilled with it; on confirm the
        // service creates the account and the returned option is selected.
        account.addCustomValueSetListener(event -> createAccount(
                event.getDetail(),
                label -> account.setValue(references.createAccount(label))));

        i18n("note").bindProperty(note, "label");
        note.setMaxLength(1000);

        var accountRow = referenceRow(account, "reference.account.create",
                () -> createAccount("", label -> account.setValue(references.createAccount(label))));
        var categoryRow = categoryRow(references);
        // The inventory must be set before refreshCategories, which reads it with peek and would
        // otherwise build an empty picker.
        categoryInventory.set(references.categoryTree());
        refreshCategories();
        var suggestions = new Button();
        i18n("category.suggestions.open").bindText(suggestions);
        suggestions.setIcon(VaadinIcon.LIGHTBULB.create());
        suggestions.setEnabled(!DemoAccess.isDemo());
        // Offers suggestions only when no active category supports the current direction, and
        // never for groups.
        suggestions.bindVisible(Signal.computed(() -> (original == null || !original.group())
                && categoryInventory.get().stream().noneMatch(node -> !node.archived()
                && node.usage().supports(valueSignal(direction).get()))));
        // After suggestions are created, the tree is reloaded; when exactly one category was
        // created it is selected, and focus returns to the picker either way.
        suggestions.addClickListener(event -> new BudgetCategorySuggestionsDialog(
                references,
                references.categoryTree(),
                valueSignal(direction).peek(),
                created -> {
                    categoryInventory.set(references.categoryTree());
                    refreshCategories();
                    if (created.size() == 1) {
                        references.categoryOption(created.getFirst().id()).ifPresent(category::setValue);
                    }
                    category.focus();
                }).open());

        add(name, direction, amount, frequency, paymentMonth, paymentPreview, reserve, estimated,
                accountRow, categoryRow, suggestions, note);
        // Existing values are applied after the components are added; a stored payment month is
        // ignored for monthly items, and a null note becomes an empty string.
        if (original != null) {
            name.setValue(original.name());
            amount.setValue(original.amount());
            if (original.paymentMonth() != null && original.frequency() != BudgetFrequency.MONTHLY) {
                paymentMonth.setValue(Month.of(original.paymentMonth()));
            }
            note.setValue(original.note() == null ? "" : original.note());
            if (original.accountId() != null) {
                references.accountOption(original.accountId()).ifPresent(account::setValue);
            }
            if (original.categoryId() != null) {
                references.categoryOption(original.categoryId()).ifPresent(category::setValue);
            }
            // Groups show only name and direction, so every other input and both reference rows
            // are hidden.
            if (original.group()) {
                amount.setVisible(false);
                frequency.setVisible(false);
                estimated.setVisible(false);
                accountRow.setVisible(false);
                categoryRow.setVisible(false);
                note.setVisible(false);
            }
        }

        // On a direction change, a selected category that no longer supports the new direction is
        // cleared, and the picker is rebuilt so only categories matching the new direction are
        // selectable.
        dependsOn(direction, value -> {
            if (category.getValue() != null && !category.getValue().supports(value)) {
                category.clear();
            }
            refreshCategories();
        });

        addClassName("budget-item-fields");
        // Setters are empty throughout: the binder only validates, and entry() builds the result
        // from the fields.
        binder.forField(name)
                .withValidator(value -> value != null && !value.isBlank(), i18n("validation.name").get())
                .bind(BudgetEntry::name, (entry, value) -> {
                });
        binder.forField(direction)
                .asRequired(i18n("validation.direction").get())
                .bind(BudgetEntry::direction, (entry, value) -> {
                });
        // Bad text input always fails; an empty amount passes only outside compact split mode;
        // otherwise the value must be non-negative with at most two decimals once trailing zeros
        // are stripped, so 12.50 passes, 12.345 fails and -1 fails.
        binder.forField(amount)
                .withValidator(value -> !MoneyFieldValidationSupport.hasBadInput(amount)
                                && (value == null ? !compactSplit :
                                value.signum() >= 0 && value.stripTrailingZeros().scale() <= 2),
                        i18n(compactSplit ? "split.amount.required" : "validation.amount").get())
                .bind(BudgetEntry::amount, (entry, value) -> {
                });
        // Groups hide the frequency, so it is only required for ordinary items.
        if (original == null || !original.group()) {
            binder.forField(frequency).asRequired(i18n("validation.frequency").get())
                    .bind(BudgetEntry::frequency, (entry, value) -> {
                    });
        }

        // Compact mode drops the full layout and re-adds the fields in two form layouts; the
        // direction field and suggestions button are not added back.
        if (compactSplit) {
            removeAll();
            addClassName("budget-split-item-fields");
            setSpacing(false);
            amount.setRequiredIndicatorVisible(true);
            name.setRequiredIndicatorVisible(true);
            var primary = new FormLayout(name, amount, frequency);
            primary.setWidthFull();
            // One column below 34rem and three above, so name, amount and frequency share a row on
            // wide screens.
            primary.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1),
                    new FormLayout.ResponsiveStep("34rem", 3));
            var optional = new FormLayout(categoryRow, accountRow, note);
            optional.setWidthFull();
            optional.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1),
                    new FormLayout.ResponsiveStep("42rem", 3));
            note.setHeight("2.75rem");
            note.setMinHeight("2.75rem");
            // In compact mode the preview follows only the frequency and stays hidden for monthly
            // items.
            paymentPreview.bindVisible(selectedFrequency.map(value -> value != BudgetFrequency.MONTHLY));
            add(primary, paymentMonth, paymentPreview, reserve, optional, estimated);
        }
    }

    public boolean validate() {
        // Runs the shared dialog validation over this editor's binder; call it before entry().
        return BudgetDialog.validateFields(binder);
    }

    public Binder<BudgetEntry> binder() {
        return binder;
    }

    /**
     * Setting the value here also fires the direction dependency, which may clear the category.
     */
    public void setDirection(BudgetDirection value) {
        direction.setValue(value);
    }

    /**
     * Reads the name, direction, amount and frequency signals so that an enclosing computation tracks them.
     */
    void trackChanges() {
        valueSignal(name).get();
        valueSignal(direction).get();
        observedValueSignal(amount).get();
        valueSignal(frequency).get();
    }

    /**
     * Throws with a message key when the amount text could not be parsed, since the field value
     * would not reflect what was typed.
     */
    public BudgetEntry entry() {
        if (MoneyFieldValidationSupport.hasBadInput(amount)) {
            throw new IllegalArgumentException("budget.validation.amount");
        }
        var selectedCategory = valueSignal(category).peek();
        // A category left over from another direction is dropped rather than saved with a
        // mismatched direction.
        if (selectedCategory != null && !selectedCategory.supports(valueSignal(direction).peek())) {
            selectedCategory = null;
        }
        // New entries get a random UUID key and no parent; the payment month is stored as a number
        // from 1 to 12 only for non-monthly items with a month chosen.
        return new BudgetEntry(original == null ? UUID.randomUUID().toString() : original.key(),
                original == null ? null : original.parentKey(), original != null && original.group(),
                valueSignal(name).peek(), valueSignal(direction).peek(), observedValueSignal(amount).peek(),
                valueSignal(frequency).peek(), valueSignal(estimated).peek(),
                selectedCategory == null ? null : selectedCategory.id(),
                valueSignal(account).peek() == null ? null : valueSignal(account).peek().id(), valueSignal(note).peek(),
                valueSignal(frequency).peek() == BudgetFrequency.MONTHLY || valueSignal(paymentMonth).peek() == null
                        ? null : valueSignal(paymentMonth).peek().getValue());
    }

    /**
     * Reads the direction and inventory with peek, so it does not subscribe to them and must be
     * called again after either changes, as the direction dependency and the save callbacks do.
     */
    private void refreshCategories() {
        var selectedDirection = valueSignal(direction).peek();
        // Archived or mismatched categories stay in the tree rows but the predicate makes them
        // unselectable; converted options carry no icon, which the picker gets from the icon
        // provider instead.
        category.setRows(categoryInventory.peek().stream()
                .map(node -> new BudgetOption(node.id(), node.label(), node.archived(), null,
                        node.usage(), node.parentId()))
                .toList(), value -> !value.archived() && value.supports(selectedDirection));
        // The picker's own texts are translated on each refresh along with its rows.
        category.translate(i18n("category.picker.choose").get(), i18n("category.picker.search").get(),
                i18n("category.picker.select").get(), i18n("category.picker.clear").get(),
                i18n("category.picker.empty").get(), i18n("category.picker.noResults").get());
    }

    /**
     * The dialog validates the name as non-blank through its own binder and passes the entered
     * text to the given callback only on confirm.
     */
    private void createAccount(String value, Consumer<String> create) {
        var label = new TextField();
        label.setWidthFull();
        i18n("name").bindProperty(label, "label");
        label.setValue(value);
        label.setMaxLength(120);
        var referenceBinder = new Binder<BudgetOption>();
        referenceBinder.forField(label)
                .withValidator(text -> text != null && !text.isBlank(), i18n("validation.name").get())
                .bind(BudgetOption::label, (option, text) -> {
                });
        label.setRequiredIndicatorVisible(true);
        new BudgetDialog(i18n("account.headertext.add").get(), label, referenceBinder, () -> create.accept(label.getValue())).open();
    }

    /**
     * A null id creates a category; otherwise the node is looked up in a freshly loaded tree and
     * an id that is no longer there throws.
     */
    private void editCategory(BudgetReferenceService references, Long id, String initialName) {
        var tree = references.categoryTree();
        var original = id == null ? null : tree.stream().filter(node -> node.id().equals(id)).findFirst().orElseThrow();
        // The usage preset follows the current direction so a new category fits the entry being
        // edited.
        var fields = new BudgetCategoryFields(
                tree,
                original,
                BudgetCategoryUsage.of(valueSignal(direction).peek()),
                null);
        if (initialName != null && !initialName.isBlank()) {
            fields.setName(initialName);
        }
        new BudgetDialog(
                i18n(original == null ? "category.create" : "category.edit").get(),
                fields,
                fields.binder(),
                () -> {
                    // The stored version is passed for existing categories, while new ones send
                    // null.
                    var result = references.saveCategory(
                            id,
                            original == null ? null : original.version(),
                            fields.name(),
                            fields.usage(),
                            fields.parentId());
                    categoryInventory.set(references.categoryTree());
                    refreshCategories();
                    // The saved category is selected only if its usage supports the current
                    // direction, otherwise the selection is cleared.
                    category.setValue(result.usage().supports(valueSignal(direction).peek())
                            ? references.categoryOption(result.id()).orElseThrow()
                            : null);
                }).open();
    }

    private HorizontalLayout categoryRow(BudgetReferenceService references) {
        var row = referenceRow(category, "reference.category.create", () -> editCategory(references, null, ""));
        row.addClassName("budget-category-reference-row");
        // The edit button reads the current selection on click; its binding keeps it disabled
        // while nothing is selected, so the id lookup has a value.
        var edit = new Button(VaadinIcon.PENCIL.create(), event ->
                editCategory(references, category.getValue().id(), ""));
        edit.addClassName("budget-reference-create");
        edit.setTooltipText(i18n("category.edit").get());
        edit.setAriaLabel(i18n("category.edit").get());
        var selection = valueSignal(category);
        // Editing is off in demo mode and without a selection.
        edit.bindEnabled(Signal.computed(() -> selection.get() != null && !DemoAccess.isDemo()));
        row.add(edit);
        row.setFlexShrink(0, edit);
        return row;
    }

    private <T extends Component & HasSize> HorizontalLayout referenceRow(
            T field,
            String titleKey,
            Runnable create) {
        var add = new Button(i18n("reference.new").get(), VaadinIcon.PLUS.create(), event -> create.run());
        add.addClassName("budget-reference-create");
        add.setTooltipText(i18n(titleKey).get());
        add.setAriaLabel(i18n(titleKey).get());
        add.setEnabled(!DemoAccess.isDemo());
        // A zero base width plus expand lets the field take all remaining space while the add
        // button keeps its natural width.
        field.setWidth("0");
        field.setMinWidth("0");
        add.setWidth("auto");
        var row = new HorizontalLayout(field, add);
        row.setWidthFull();
        row.addClassName("budget-reference-row");
        row.setAlignItems(FlexComponent.Alignment.END);
        row.expand(field);
        row.setFlexShrink(0, add);
        return row;
    }

    @Override
    public String getI18nPrefix() {
        // Keys such as "name" resolve to "budget.name" through this prefix.
        return "budget.";
    }

}
