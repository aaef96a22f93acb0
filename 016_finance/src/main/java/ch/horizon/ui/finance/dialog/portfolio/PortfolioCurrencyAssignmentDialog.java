/*
 * Asks the user for one currency and assigns it to the portfolio through
 * PortfolioService.assignMissingCurrency. Every text comes from translateEditor, which runs during
 * setup and again when the locale changes. Saving requires a selection; on success it notifies,
 * runs the change callback and closes, and on a runtime failure it logs the error and shows an
 * error notification while the dialog stays open.
 */
package ch.horizon.ui.finance.dialog.portfolio;

import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.ui.base.dialog.WorkbenchDialog;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortfolioCurrencyAssignmentDialog extends WorkbenchDialog {

    private static final Logger LOG = LoggerFactory.getLogger(PortfolioCurrencyAssignmentDialog.class);

    private final Portfolio portfolio;
    private final PortfolioService service;
    private final Runnable changed;
    private final ComboBox<Currency> currency = new ComboBox<>();
    private final Paragraph copy = new Paragraph();
    private final Button cancel = new Button();
    private final Button save = new Button();

    public PortfolioCurrencyAssignmentDialog(Portfolio portfolio, PortfolioService service, Runnable changed) {
        this(portfolio, service, changed, new VerticalLayout());
    }

    private PortfolioCurrencyAssignmentDialog(Portfolio portfolio, PortfolioService service, Runnable changed,
            VerticalLayout content) {
        // The title starts empty; translateEditor sets it during configure.
        super("", content);
        setModality(ModalityMode.STRICT);
        this.portfolio = portfolio;
        this.service = service;
        // A null callback becomes a no-op so save can call run() without a check.
        this.changed = changed != null ? changed : () -> {
        };
        configure(content);
    }

    private void configure(VerticalLayout content) {
        // Runs before the components are added to the layout; it only sets texts, so the order
        // doesn't matter.
        translateEditor();
        // Every Currency constant is offered, sorted by constant name rather than declaration
        // order.
        currency.setItems(Arrays.stream(Currency.values()).sorted(Comparator.comparing(Enum::name)).toList());
        currency.setWidthFull();
        content.addClassNames("flow-workbench", "workbench-dialog__content");
        content.setPadding(false);
        content.add(copy, currency);
        cancel.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
        cancel.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        save.setIcon(VaadinIcon.CHECK.create());
        save.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> save());
        save.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        getFooter().add(cancel, save);
    }

    @Override
    protected void onLocaleChanged() {
        super.onLocaleChanged();
        // Retranslation is skipped while portfolio is null, including before this constructor has
        // assigned it.
        if (portfolio != null) {
            translateEditor();
        }
    }

    public String getI18nPrefix() {
        return "portfolio.currency-assignment.";
    }

    private void translateEditor() {
        setHeaderTitle(i18n("title").get());
        copy.setText(i18n("copy").get());
        currency.setLabel(i18n("field").get());
        cancel.setText(i18n("cancel").prefix("global.button.").get());
        save.setText(i18n("save").prefix("global.button.").get());
        // The error text is refreshed only when the field is currently shown as invalid, so an
        // untouched field doesn't start showing an error.
        if (currency.isInvalid()) {
            currency.setErrorMessage(i18n("required").get());
        }
    }

    private void save() {
        // With no selection the field is marked invalid and the service is never called.
        if (currency.getValue() == null) {
            currency.setInvalid(true);
            currency.setErrorMessage(i18n("required").get());
            return;
        }
        try {
            // Uses the portfolio's id as it was when the dialog was constructed.
            service.assignMissingCurrency(this.portfolio.getId(), currency.getValue());
            showNotification(i18n("saved").get(), NotificationVariant.LUMO_SUCCESS);
            changed.run();
            close();
        } catch (RuntimeException exception) {
            DemoAccess.rethrowIfDenied(exception);
            StructuredLogEvent.issueCandidate(IssueCandidateEventCode.PORTFOLIO_CURRENCY_ASSIGNMENT_FAILED)
                    .logError(LOG, "Portfolio currency assignment failed", exception);
            // The dialog stays open with the chosen currency, so the user can try again.
            showNotification(i18n("save.error").get(), NotificationVariant.LUMO_ERROR);
        }
    }
}
