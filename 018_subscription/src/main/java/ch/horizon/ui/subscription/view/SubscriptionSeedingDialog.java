/*
 * A modal dialog for managing demo subscription data, with one section for each seeding option the
 * service reports. Each section has buttons to generate data and to reset it, and the FINFLOW
 * section also has a catalog sync. All sections are built once at construction from
 * getAvailableSeedingOptions. Each successful generate, reset or sync shows a success notification
 * and then runs onActionComplete. A blocked reset shows a warning instead, and a failed sync shows
 * an error unless DemoAccess.rethrowIfDenied lets the exception propagate. Message keys embed the
 * lowercased app identifier and resolve under the "subscription.seeding." prefix.
 */
package ch.horizon.ui.subscription.view;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.subscription.service.SeedCatalogResetBlockedException;
import ch.horizon.subscription.service.SubscriptionSeedingService;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.base.dialog.WorkbenchDialog;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class SubscriptionSeedingDialog extends WorkbenchDialog {

    private final SubscriptionSeedingService seedingService;
    /**
     * Runs after every successful generate, reset or sync so the caller can react. It is skipped
     * when a reset is blocked or a sync fails.
     */
    private final Runnable onActionComplete;

    public SubscriptionSeedingDialog(
            SubscriptionSeedingService seedingService,
            Runnable onActionComplete) {
        // The empty title and bare layout only satisfy the superclass constructor. initialize sets
        // the real header title and replaces the content.
        super("", new VerticalLayout());
        setModality(ModalityMode.STRICT);
        this.seedingService = seedingService;
        this.onActionComplete = onActionComplete;
        // Must run after both fields are assigned, because building the sections reads
        // seedingService and the click handlers capture onActionComplete.
        initialize();
    }

    private void initialize() {
        setHeaderTitle(i18n("dialog.title").get());
        setWidth("680px");

        VerticalLayout content = createWorkbenchContent("subscription-seeding-workbench");
        // The min() keeps the content at 520px where the viewport allows it, but never wider than
        // its container on narrow screens.
        content.setMinWidth("min(520px, 100%)");
        content.add(createHero());

        List<SubscriptionSeedingService.SeedingOption> options = seedingService
                .getAvailableSeedingOptions();
        // Sections appear in the order the service returns. An empty list leaves only the hero
        // visible.
        for (SubscriptionSeedingService.SeedingOption option : options) {
            content.add(createSection(option));
        }

        // Clears whatever the superclass constructor put in the dialog, so only this content is
        // shown.
        removeAll();
        add(content);
    }

    private Component createHero() {
        Span eyebrow = new Span(i18n("dialog.eyebrow").get());
        eyebrow.addClassName("flow-workbench-eyebrow");

        H2 title = new H2(i18n("dialog.title").get());
        title.addClassName("flow-workbench-title");

        Span description = new Span(i18n("dialog.description").get());
        description.addClassName("flow-workbench-copy");

        VerticalLayout text = new VerticalLayout(eyebrow, title, description);
        text.addClassName("flow-workbench-hero-text");
        text.setPadding(false);
        text.setSpacing(false);

        VerticalLayout hero = new VerticalLayout(text);
        hero.addClassNames("header", "flow-workbench-hero", "flow-entity-workbench-hero",
                "subscription-seeding-workbench-hero");
        hero.setPadding(false);
        hero.setSpacing(false);
        hero.setWidthFull();
        return hero;
    }

    private Component createSection(SubscriptionSeedingService.SeedingOption option) {
        // The lowercased enum name forms the message keys. For example, FINFLOW becomes "finflow",
        // giving "section.finflow.title" and "section.finflow.description".
        String key = option.appId().name().toLowerCase();

        VerticalLayout section = new VerticalLayout();
        section.addClassNames("flow-workbench-section", "flow-entity-workbench-section",
                "subscription-seeding-workbench-section");
        section.setPadding(false);
        section.setSpacing(false);
        section.setWidthFull();

        H3 title = new H3(i18n("section." + key + ".title").get());
        title.addClassName("flow-entity-workbench-form-section-title");

        Span desc = new Span(i18n("section." + key + ".description").get());
        desc.addClassName("flow-workbench-section-copy");

        VerticalLayout lead = new VerticalLayout(title, desc);
        lead.addClassName("flow-workbench-section-lead");
        lead.setPadding(false);
        lead.setSpacing(false);

        HorizontalLayout buttons = new HorizontalLayout();
        buttons.addClassNames("subscription-seeding-dialog__actions",
                "subscription-seeding-workbench-actions");
        buttons.setWidthFull();
        buttons.setSpacing(true);

        Button generateButton = new Button(i18n("button.generate").get(), VaadinIcon.PLUS.create());
        generateButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        generateButton.addClassNames("subscription-seeding-dialog__action",
                "subscription-seeding-dialog__action--primary",
                "subscription-seeding-workbench-primary-action");
        // Seeding runs synchronously in the click handler. If seed throws, neither the
        // notification nor the callback runs.
        generateButton.addClickListener(event -> {
            seedingService.seed(option.appId());
            showNotification(i18n("success.generate." + key).get(), NotificationVariant.LUMO_SUCCESS);
            onActionComplete.run();
        });

        Button clearButton = new Button(i18n("button.reset").get(), VaadinIcon.REFRESH.create());
        clearButton.addThemeVariants(ButtonVariant.LUMO_ERROR);
        clearButton.addClassNames("subscription-seeding-dialog__action",
                "subscription-seeding-dialog__action--danger",
                "subscription-seeding-workbench-danger-action");
        // Reset never acts directly; it always goes through a confirmation dialog first.
        clearButton.addClickListener(event -> openConfirmClearDialog(option.appId()));

        // For FinFlow the catalog sync becomes the primary action and generating is demoted.
        if (option.appId() == AppIdentifier.FINFLOW) {
            Button syncCatalogButton = new Button(
                    i18n("button.sync-finflow-catalog").get(),
                    VaadinIcon.REFRESH.create());
                syncCatalogButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            syncCatalogButton.addClassNames("subscription-seeding-dialog__action",
                    "subscription-seeding-dialog__action--primary",
                    "subscription-seeding-workbench-catalog-action");
                // The administrator name is read when the button is clicked, not when the dialog
                // is built.
                syncCatalogButton.addClickListener(event -> syncFinflowCatalog(currentAdministrator()));
            // The sync button is added before generate and reset, so it comes first in the row.
            buttons.add(syncCatalogButton);
            // Generate switches from primary to tertiary styling, which leaves sync as the only
            // primary action in this section.
            generateButton.removeThemeVariants(ButtonVariant.LUMO_PRIMARY);
            generateButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        }

        buttons.add(generateButton, clearButton);

        section.add(lead, buttons);
        return section;
    }

    private void openConfirmClearDialog(AppIdentifier appId) {
        String key = appId.name().toLowerCase();
        ConfirmDialog confirmDialog = new ConfirmDialog(
                i18n("confirm.clear.title").get(),
                i18n("confirm.clear.message." + key).get(),
                i18n("button.reset").get(),
                i18n("button.cancel").prefix("global.").get(),
                () -> resetDemoData(appId, key));
        confirmDialog.open();
    }

    /**
     * Only SeedCatalogResetBlockedException is handled here: it produces a warning and skips the
     * callback. Any other exception from resetDemo propagates.
     */
    void resetDemoData(AppIdentifier appId, String key) {
        try {
            seedingService.resetDemo(appId);
            showNotification(i18n("success.clear." + key).get(),
                    NotificationVariant.LUMO_SUCCESS);
            onActionComplete.run();
        } catch (SeedCatalogResetBlockedException ex) {
            showNotification(i18n("warning.clear.blocked." + key).get(),
                    NotificationVariant.LUMO_WARNING);
        }
    }

    void syncFinflowCatalog(String administrator) {
        try {
            // The administrator string is passed to the service as is and may be "unknown".
            seedingService.syncFinflowCatalog(administrator);
            showNotification(i18n("success.sync-finflow-catalog").get(), NotificationVariant.LUMO_SUCCESS);
            onActionComplete.run();
        } catch (RuntimeException exception) {
            DemoAccess.rethrowIfDenied(exception);
            showNotification(i18n("error.sync-finflow-catalog").get(), NotificationVariant.LUMO_ERROR);
        }
    }

    private String currentAdministrator() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Falls back to "unknown" when there is no authentication or it is not authenticated, so
        // syncFinflowCatalog always receives a non-null name.
        return authentication != null && authentication.isAuthenticated() ? authentication.getName() : "unknown";
    }

    @Override
    public String getI18nPrefix() {
        // Every i18n key in this dialog, such as "dialog.title", is looked up under this prefix,
        // except where prefix("global.") overrides it.
        return "subscription.seeding.";
    }
}
