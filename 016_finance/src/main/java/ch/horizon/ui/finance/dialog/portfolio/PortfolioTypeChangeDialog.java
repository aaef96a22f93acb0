/*
 * Lets the user pick a new PortfolioType for one portfolio in a strictly modal dialog, and applies
 * it only after a second confirmation. Continue closes the dialog right away when no type, or the
 * current type, is selected. Otherwise the accept action of a ConfirmDialog calls save(), which
 * asks the service for the change, shows a success message, runs the changed callback and closes.
 * A failure is logged and shown as an error notification, and the dialog stays open. The texts are
 * set during construction and set again on each locale change.
 */
package ch.horizon.ui.finance.dialog.portfolio;

import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.base.dialog.WorkbenchDialog;
import ch.horizon.ui.finance.util.LocalizedEnumOptions;

import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Confirms a portfolio type change.
 */
public class PortfolioTypeChangeDialog extends WorkbenchDialog {
    private static final Logger LOG = LoggerFactory.getLogger(PortfolioTypeChangeDialog.class);
    private final Portfolio portfolio;
    private final PortfolioService service;
    private final Runnable changed;
    private final ComboBox<PortfolioType> type = new ComboBox<>();
    private final Paragraph copy = new Paragraph();
    private final Button cancel = new Button();
    private final Button continueButton = new Button();

    public PortfolioTypeChangeDialog(Portfolio portfolio, PortfolioService service, Runnable changed) {
        this(portfolio, service, changed, new VerticalLayout());
    }

    private PortfolioTypeChangeDialog(Portfolio portfolio, PortfolioService service, Runnable changed, VerticalLayout content) {
        super("", content);
        setModality(ModalityMode.STRICT);
        this.portfolio = portfolio;
        this.service = service;
        // A null callback becomes a no-op, so save() can run it without a check.
        this.changed = changed != null ? changed : () -> { };
        configure(content);
    }

    private void configure(VerticalLayout content) {
        // Labels and the sorted options are set before the portfolio's current type is selected.
        translateEditor();
        type.setValue(portfolio.getType());
        type.setWidthFull();
        content.addClassNames("flow-workbench", "workbench-dialog__content");
        content.setPadding(false);
        content.add(copy, type);
        cancel.addClickListener(event -> close());
        cancel.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        continueButton.setIcon(VaadinIcon.ARROW_RIGHT.create());
        continueButton.addClickListener(event -> confirmChange());
        continueButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        getFooter().add(cancel, continueButton);
    }

    @Override
    protected void onLocaleChanged() {
        super.onLocaleChanged();
        // portfolio is still null if a locale change arrives before the constructor assigns it,
        // and translateEditor() needs the dialog's components.
        if (portfolio != null) {
            translateEditor();
        }
    }

    private void translateEditor() {
        setHeaderTitle(i18n("title").get());
        copy.setText(i18n("copy").get());
        type.setLabel(i18n("field").get());
        LocalizedEnumOptions.sort(type, PortfolioType.values(), item -> i18n(item.name().toLowerCase())
                .prefix("portfoliotype.").get());
        cancel.setText(i18n("cancel").prefix("global.button.").get());
        continueButton.setText(i18n("continue").get());
    }

    private void confirmChange() {
        // Example: a portfolio that is already of the selected type closes here, without a
        // confirmation or a service call.
        if (type.getValue() == null || type.getValue() == portfolio.getType()) {
            close();
            return;
        }
        new ConfirmDialog(i18n("confirm.title").get(), i18n("confirm.copy").get(), i18n("confirm.action").get(),
                i18n("cancel").prefix("global.button.").get(), this::save).open();
    }

    private void save() {
        try {
            // The change is requested by portfolio id and the selected type, with the third
            // argument always true.
            service.changePortfolioType(portfolio.getId(), type.getValue(), true);
            showNotification(i18n("saved").get(), NotificationVariant.LUMO_SUCCESS);
            // Runs the callback before closing, and only when the service call did not throw.
            changed.run();
            close();
        } catch (RuntimeException exception) {
            // Before logging, the exception is first passed to DemoAccess.rethrowIfDenied; the
            // dialog stays open so the user can retry or cancel.
            DemoAccess.rethrowIfDenied(exception);
            StructuredLogEvent.issueCandidate(IssueCandidateEventCode.PORTFOLIO_TYPE_CHANGE_FAILED)
                    .logError(LOG, "Portfolio type change failed", exception);
            showNotification(i18n("save.error").get(), NotificationVariant.LUMO_ERROR);
        }
    }

    @Override
    public String getI18nPrefix() {
        return "portfolio.type-change.";
    }
}
