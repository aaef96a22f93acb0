/*
 * Edits or creates one valuation snapshot of a portfolio, reusing the amount-and-date dialog from
 * PortfolioValueUpdateDialog. Its persistValuation writes the entered date and value through
 * saveValuation, together with the snapshot id, portfolio id and version captured when the dialog
 * was built. The title key depends on whether the snapshot already has an id. Existing snapshots
 * also get a delete button, which opens a confirmation dialog, runs the caller's delete action,
 * and on success closes the dialog and fires the change callback.
 */
package ch.horizon.ui.finance.dialog.portfolio;

import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.service.portfolio.PortfolioSnapshotService;
import ch.horizon.ui.base.dialog.ConfirmDialog;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.NotificationVariant;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PortfolioSnapshotDialog extends PortfolioValueUpdateDialog {

    private static final Logger LOG = LoggerFactory.getLogger(PortfolioSnapshotDialog.class);

    private final PortfolioSnapshotService service;
    private final Long snapshotId;
    /**
     * Captured once when the dialog opens; every save passes this same value, however long the
     * dialog stays open.
     */
    private final int snapshotVersion;
    private final Long portfolioId;
    private final Runnable changed;
    private final Runnable deleteAction;
    private Button deleteButton;

    public PortfolioSnapshotDialog(Portfolio portfolio, PortfolioSnapshot snapshot, PortfolioSnapshotService valuationService,
            Runnable changed, Runnable deleteAction, Clock clock) {
        // A snapshot without an id uses the create title; one with an id uses the edit title.
        super(portfolio, snapshot.getAmount(), snapshot.getSnapshotDate(), valuationService, changed, clock,
                snapshot.getId() == null ? "title.create" : "title.edit");
        this.service = valuationService;
        this.snapshotId = snapshot.getId();
        this.snapshotVersion = snapshot.getVersion();
        this.portfolioId = portfolio.getId();
        this.changed = changed;
        this.deleteAction = deleteAction;
        // Only stored snapshots can be deleted, so new ones get no delete button and deleteButton
        // stays null.
        if (snapshotId != null) {
            deleteButton = new Button(i18n("button.delete").prefix("global.").get(), VaadinIcon.TRASH.create(),
                    (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> confirmDelete());
            deleteButton.addClassName("portfolio-snapshot-delete");
            deleteButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ERROR);
            deleteButton.addClassName("ref-portfolio-snapshot-dialog-delete-button");
            // Puts the delete button before the footer's existing actions.
            getFooter().addComponentAsFirst(deleteButton);
        }
    }

    @Override
    protected void persistValuation(LocalDate date, BigDecimal value) {
        // For a new snapshot, snapshotId is null and is passed through as is.
        service.saveValuation(snapshotId, portfolioId, snapshotVersion, date, value);
    }

    @Override
    protected void onLocaleChanged() {
        super.onLocaleChanged();
        // The null check covers new snapshots, which have no delete button to relabel.
        if (deleteButton != null) {
            deleteButton.setText(i18n("button.delete").prefix("global.").get());
        }
    }

    private void confirmDelete() {
        new ConfirmDialog(
                i18n("dialog.confirm.delete.title").prefix("global.").get(),
                i18n("dialog.confirm.delete.message_single").prefix("global.").get(),
                i18n("button.delete").prefix("global.").get(),
                i18n("button.cancel").prefix("global.").get(),
                () -> {
                    // The delete runs inside the callback handed to ConfirmDialog; if it fails,
                    // the early return keeps the dialog open and the change callback is not run.
                    try {
                        deleteAction.run();
                    } catch (RuntimeException exception) {
                        // DemoAccess may rethrow the exception here before it is logged as a
                        // failed deletion.
                        DemoAccess.rethrowIfDenied(exception);
                        StructuredLogEvent.issueCandidate(IssueCandidateEventCode.PORTFOLIO_VIEW_OPERATION_FAILED)
                                .logError(LOG, "Portfolio valuation deletion failed", exception);
                        showNotification(i18n("notification.delete.error").prefix("global.").get(),
                                NotificationVariant.LUMO_ERROR);
                        return;
                    }
                    // Closes first, then runs the change callback, so the caller refreshes after
                    // this dialog is gone.
                    closeWithoutConfirmation();
                    changed.run();
                }
        ).withBalancedChrome(true).open();
    }
}
