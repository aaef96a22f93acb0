/*
 * Lets the user split a portfolio across six customer asset classes as percentages. When it opens,
 * it loads the stored percentages, builds one BigDecimalField per class and records each starting
 * value for dirty checks. Every value or validation change runs updateStatus, which validates all
 * fields, compares their sum with 100, updates the summary badge and decides whether save is
 * allowed. Saving runs updateStatus again, sends all six values to replaceCustomerAllocation, then
 * notifies, runs the change callback and closes; on a runtime failure it logs the error and
 * re-enables save instead.
 */
package ch.horizon.ui.finance.dialog.portfolio;

import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.portfolio.AssetAllocationEntrySearch;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.portfolio.AssetAllocationEntry;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.service.portfolio.AssetAllocationEntryService;
import ch.horizon.ui.base.dialog.GuardedWorkbenchDialog;
import ch.horizon.ui.base.form.PercentageFieldValidationSupport;
import ch.horizon.ui.base.form.ReactiveSupport;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.WorkbenchStatusSummary;
import ch.horizon.ui.base.workbench.WorkbenchTotalStatus;
import ch.horizon.ui.base.workbench.WorkbenchValidationSummary;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.data.binder.ValidationStatusChangeListener;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortfolioAssetAllocationDialog extends GuardedWorkbenchDialog implements ReactiveSupport {

    private static final Logger LOG = LoggerFactory.getLogger(PortfolioAssetAllocationDialog.class);
    /**
     * The target the total is compared against, and also the value the cash preset puts into the
     * cash field.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    /**
     * This list fixes which classes get a field and the order they appear in the form; the
     * EnumMaps below iterate in enum declaration order instead.
     */
    private static final List<AssetClass> CUSTOMER_ASSET_CLASSES = List.of(
            AssetClass.EQUITIES,
            AssetClass.FIXED_INCOME,
            AssetClass.REAL_ESTATE,
            AssetClass.CRYPTO,
            AssetClass.COMMODITIES,
            AssetClass.CASH
    );

    private final AssetAllocationEntryService service;
    private final Portfolio portfolio;
    private final Runnable onChanged;
    /**
     * Holds exactly one field per class in CUSTOMER_ASSET_CLASSES; the total, the dirty check and
     * the save payload are all built from its entries.
     */
    private final Map<AssetClass, BigDecimalField> fields = new EnumMap<>(AssetClass.class);
    private final WorkbenchTotalStatus status = new WorkbenchTotalStatus();
    private final WorkbenchValidationSummary validationSummary = new WorkbenchValidationSummary();
    /**
     * Values as they were when the dialog opened; hasUnsavedChanges compares with compareTo, so 10
     * and 10.00 count as unchanged.
     */
    private final Map<AssetClass, BigDecimal> initialValues = new EnumMap<>(AssetClass.class);
    private final Paragraph copy = new Paragraph();
    private final Span context = new Span();
    private final Paragraph partialHint = new Paragraph();
    private final Button cancel = new Button();
    /**
     * Stays null unless the portfolio is a cash account, so translateEditor checks for null before
     * relabelling it.
     */
    private Button cashPreset;
    private final Button save = new Button();

    public PortfolioAssetAllocationDialog(AssetAllocationEntryService service, Portfolio portfolio, Runnable onChanged) {
        this(service, portfolio, onChanged, new VerticalLayout());
    }

    private PortfolioAssetAllocationDialog(AssetAllocationEntryService service, Portfolio portfolio,
            Runnable onChanged, VerticalLayout content) {
        super(content);
        setModality(ModalityMode.STRICT);
        this.service = service;
        this.portfolio = portfolio;
        // A null callback is replaced with a no-op so saveAllocation can call run() without a
        // check.
        this.onChanged = onChanged != null ? onChanged : () -> {
        };
        configure(content);
    }

    private void configure(VerticalLayout content) {
        setHeaderTitle(i18n("title").get());
        context.setText(portfolio != null ? portfolio.getLabel() : "–");
        context.addClassName("ref-portfolio-asset-allocation-dialog-context");
        copy.addClassName("finance-workbench-section-copy");

        FormLayout form = new FormLayout();
        form.addClassNames("portfolio-asset-allocation-dialog-fields", "flow-entity-workbench-form");
        form.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("32rem", 2));
        // Classes with no stored entry are absent from this map and start at zero below.
        Map<AssetClass, BigDecimal> existing = loadExistingAllocation();
        for (AssetClass assetClass : CUSTOMER_ASSET_CLASSES) {
            BigDecimalField field = new BigDecimalField();
            field.setLabel(i18n(assetClass.name().toLowerCase()).prefix("assetclass.").get());
            field.setValue(existing.getOrDefault(assetClass, BigDecimal.ZERO));
            field.setSuffixComponent(new Span("%"));
            field.setWidthFull();
            // The field's built-in validation is switched off; updateStatus sets the invalid state
            // through PercentageFieldValidationSupport.
            field.setManualValidation(true);
            field.addClassName("ref-portfolio-asset-allocation-dialog-field");
            // The value is read back from the field after setValue, so the dirty check compares
            // against exactly what the field holds.
            initialValues.put(assetClass, field.getValue());
            fields.put(assetClass, field);
            // Also catches validation-state changes that arrive without a value change, such as
            // unparseable text, which would otherwise leave the status stale.
            field.addValidationStatusChangeListener((ValidationStatusChangeListener & Serializable) e -> updateStatus());
            dependsOn(field, ignored -> updateStatus());
            form.add(field);
        }

        status.addClassName("portfolio-asset-allocation-dialog-status");
        Div presets = new Div();
        presets.addClassName("portfolio-asset-allocation-dialog-presets");
        // The one-click 100% cash preset is offered only for portfolios of type CASH_ACCOUNT.
        if (portfolio != null && portfolio.getType() == PortfolioType.CASH_ACCOUNT) {
            cashPreset = new Button(i18n("preset.cash").get(), VaadinIcon.WALLET.create(),
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> applyCashPreset());
            cashPreset.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
            presets.add(cashPreset);
        }
        // Hides the preset row when no preset button was added.
        presets.setVisible(presets.getComponentCount() > 0);

        content.addClassNames("flow-workbench", "workbench-dialog__content", "portfolio-asset-allocation-dialog");
        content.setPadding(false);
        content.setSpacing(false);
        content.setWidthFull();
        content.addClassName("ref-portfolio-asset-allocation-dialog-content");
        copy.addClassName("ref-portfolio-asset-allocation-dialog-copy");
        content.add(context, copy, validationSummary, presets, form);

        configureEditorActions(cancel, save);
        cancel.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> close());
        save.setText(i18n("save").prefix("global.button.").get());
        save.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> saveAllocation());
        // Stops a double click from submitting twice; saveAllocation re-enables the button on
        // every path that keeps the dialog open.
        save.setDisableOnClick(true);
        partialHint.addClassName("ref-portfolio-asset-allocation-dialog-partial-hint");
        HorizontalLayout actions = new HorizontalLayout(cancel, save);
        actions.setPadding(false);
        actions.setSpacing(false);
        actions.setWidthFull();
        actions.setJustifyContentMode(FlexComponent.JustifyContentMode.END);
        actions.addClassName("ref-portfolio-asset-allocation-dialog-actions");
        cancel.addClassName("ref-portfolio-asset-allocation-dialog-cancel");
        save.addClassName("ref-portfolio-asset-allocation-dialog-save");
        WorkbenchStatusSummary allocationSummary = new WorkbenchStatusSummary(status, partialHint);
        content.add(allocationSummary);
        Div footer = new Div(actions);
        footer.setWidthFull();
        footer.addClassName("ref-portfolio-asset-allocation-dialog-footer");
        getFooter().add(footer);
        // Sets every text and ends with updateStatus, so the total and badge are correct as soon
        // as the dialog opens.
        translateEditor();
    }

    private Map<AssetClass, BigDecimal> loadExistingAllocation() {
        // A missing or unsaved portfolio has no stored entries, so every field starts at zero.
        if (portfolio == null || portfolio.getId() == null) {
            return Map.of();
        }
        AssetAllocationEntrySearch search = new AssetAllocationEntrySearch();
        search.setPortfolioId(portfolio.getId());
        Map<AssetClass, BigDecimal> result = new EnumMap<>(AssetClass.class);
        for (AssetAllocationEntry entry : service.findAllEntities(search)) {
            // Entries with no class, no percentage or a class that isn't a customer exposure class
            // are ignored; if a class occurs twice, the later entry wins.
            if (entry != null && entry.getAssetClass() != null && entry.getAssetClass().isCustomerExposureClass()
                    && entry.getPercentage() != null) {
                result.put(entry.getAssetClass(), entry.getPercentage());
            }
        }
        return result;
    }

    private void applyCashPreset() {
        // Sets cash to 100 and every other class to 0, giving a total of exactly 100 and a
        // complete status.
        fields.forEach((assetClass, field) -> field.setValue(
                assetClass == AssetClass.CASH ? HUNDRED : BigDecimal.ZERO));
        updateStatus();
    }

    /**
     * The form is dirty if any field has unparseable input or differs numerically from its
     * starting value; an empty field counts as 0, so clearing a field that started at 0 is not a
     * change.
     */
    protected boolean hasUnsavedChanges() {
        return fields.entrySet().stream()
                .anyMatch(entry -> PercentageFieldValidationSupport.hasBadInput(entry.getValue())
                        || value(entry.getValue()).compareTo(initialValues.get(entry.getKey())) != 0);
    }

    @Override
    protected void onLocaleChanged() {
        super.onLocaleChanged();
        // Skips retranslation while no fields have been built yet.
        if (!fields.isEmpty()) {
            translateEditor();
        }
    }

    public String getI18nPrefix() {
        return "assetallocationentry.dialog.";
    }

    private void translateEditor() {
        setHeaderTitle(i18n("title").get());
        copy.setText(i18n("copy").get());
        cancel.setText(i18n("cancel").prefix("global.button.").get());
        save.setText(i18n("save").prefix("global.button.").get());
        partialHint.setText(i18n("partial-hint").get());
        if (cashPreset != null) {
            cashPreset.setText(i18n("preset.cash").get());
        }
        fields.forEach((asset, field) -> {
            field.setLabel(i18n(asset.name().toLowerCase()).prefix("assetclass.").get());
            field.setI18n(new BigDecimalField.BigDecimalFieldI18n()
                    .setBadInputErrorMessage(i18n("form.number.invalid").prefix("global.").get()));
        });
        updateStatus();
    }

    private boolean updateStatus() {
        boolean valid = true;
        for (BigDecimalField field : fields.values()) {
            // The non-short-circuit &= makes every field run validation and show its own error,
            // even after an earlier field has failed.
            valid &= PercentageFieldValidationSupport.validate(field,
                    i18n("form.number.invalid").prefix("global.").get(),
                    i18n("field.range").get(),
                    i18n("field.precision").get());
        }
        // Empty fields count as zero; for example 60 + 30 + empty gives 90 and comparison -1.
        BigDecimal total = total();
        int comparison = total.compareTo(HUNDRED);
        // If any field is invalid, the summary lists the fields (clicking one focuses it), the
        // total shows a dash and the neutral badge is used.
        if (!valid) {
            validationSummary.showFields(i18n("form.validation-summary.reference").prefix("global.").get(),
                    new ArrayList<>(fields.values()), field -> ((BigDecimalField) field).focus());
            status.setSummary(i18n("status.total").params("–").get(), "", BadgeVariant.CONTRAST);
        } else {
            validationSummary.clear();
            // Over 100, the text shows the total and the excess (110 gives over by 10) with an
            // error badge; exactly 100 is complete with success; under 100 shows the remainder (90
            // gives 10 open) with a warning.
            String stateText = comparison > 0 ? i18n("status.over").params(FormatUtil.formatPercentage(total, getLocale()),
                    FormatUtil.formatPercentage(total.subtract(HUNDRED), getLocale())).get()
                    : comparison == 0 ? i18n("status.complete").get()
                    : i18n("status.open").params(FormatUtil.formatPercentage(HUNDRED.subtract(total), getLocale())).get();
            status.setSummary(i18n("status.total").params(FormatUtil.formatPercentage(total, getLocale())).get(),
                    stateText,
                    comparison > 0 ? BadgeVariant.ERROR : comparison == 0 ? BadgeVariant.SUCCESS : BadgeVariant.WARNING);
        }
        setEditorDirty(hasUnsavedChanges());
        partialHint.setVisible(valid && comparison < 0);
        // A total below 100 may still be saved, and the partial hint is shown in that case; only
        // invalid input or a total above 100 blocks saving.
        save.setEnabled(valid && comparison <= 0);
        // The same condition is returned so saveAllocation can stop on a state that has gone
        // stale.
        return valid && comparison <= 0;
    }

    private BigDecimal total() {
        return fields.values().stream().map(this::value).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private BigDecimal value(BigDecimalField field) {
        return field.getValue() != null ? field.getValue() : BigDecimal.ZERO;
    }

    private void saveAllocation() {
        // Re-checks before saving, because the button's enabled state alone doesn't prove the
        // current input is valid.
        if (!updateStatus()) {
            return;
        }
        save.setEnabled(false);
        // Without a portfolio id nothing is saved; the button comes back on and the dialog stays
        // open.
        if (portfolio == null || portfolio.getId() == null) {
            save.setEnabled(true);
            return;
        }
        Map<AssetClass, BigDecimal> values = new EnumMap<>(AssetClass.class);
        // All six classes are sent, including zeros and empty fields stored as 0, so the stored
        // allocation is replaced as a whole.
        fields.forEach((assetClass, field) -> values.put(assetClass, value(field)));
        try {
            service.replaceCustomerAllocation(portfolio.getId(), values);
            showNotification(i18n("saved").get(), NotificationVariant.LUMO_SUCCESS);
            onChanged.run();
            // initialValues still hold the old numbers here, so the editor still counts as dirty;
            // closeWithoutConfirmation is used instead of close().
            closeWithoutConfirmation();
        } catch (RuntimeException exception) {
            // DemoAccess may rethrow the exception here before the general logging and error
            // notification below run.
            DemoAccess.rethrowIfDenied(exception);
            StructuredLogEvent.issueCandidate(IssueCandidateEventCode.PORTFOLIO_ASSET_ALLOCATION_UPDATE_FAILED)
                    .logError(LOG, "Portfolio asset allocation update failed", exception);
            // The entered values stay in the fields and the button is re-enabled so the user can
            // retry.
            save.setEnabled(true);
            showNotification(i18n("save.error").get(), NotificationVariant.LUMO_ERROR);
        }
    }
}
