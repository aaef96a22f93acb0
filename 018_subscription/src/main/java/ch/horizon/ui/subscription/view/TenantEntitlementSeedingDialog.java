/*
 * Modal dialog that generates or clears the seeded entitlements of one tenant through
 * TenantEntitlementSeedingService. The constructor stores the service, the tenant and a completion
 * callback. initialize() then replaces the placeholder content with a hero header and either a
 * no-tenant message or a section with two action buttons. Generate calls seed at once, while clear
 * first asks through a ConfirmDialog and then calls clear. After either call returns, a success
 * notification shows and the callback runs.
 */
package ch.horizon.ui.subscription.view;

import ch.horizon.subscription.service.TenantEntitlementSeedingService;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.base.dialog.WorkbenchDialog;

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

public class TenantEntitlementSeedingDialog extends WorkbenchDialog {

    private final TenantEntitlementSeedingService seedingService;
    private final Tenant                          tenant;
    /**
     * Must be non-null whenever a tenant is given, because both actions call it without a check.
     */
    private final Runnable                        onActionComplete;

    public TenantEntitlementSeedingDialog(TenantEntitlementSeedingService seedingService, Tenant tenant, Runnable onActionComplete) {
        // The superclass gets an empty title and a placeholder layout, which initialize() later
        // replaces. STRICT modality blocks the rest of the UI while the dialog is open.
        super("", new VerticalLayout());
        setModality(ModalityMode.STRICT);
        this.seedingService = seedingService;
        this.tenant = tenant;
        this.onActionComplete = onActionComplete;
        // The fields are assigned before initialize(), because its tenant check and the button
        // listeners it builds read them.
        initialize();
    }

    private void initialize() {
        setHeaderTitle(i18n("dialog.title").get());
        // The content's minimum width uses CSS min(), so it is 520px unless the container is
        // narrower. On a 400px-wide screen, for example, it falls to 100%.
        setWidth("680px");

        VerticalLayout content = createWorkbenchContent("tenant-entitlement-seeding-workbench");
        content.setMinWidth("min(520px, 100%)");
        content.add(createHero());

        // A null tenant gets only a message and no buttons, so seed and clear can never run
        // without a tenant.
        if (tenant == null) {
            content.add(createEmptySection());
        } else {
            content.add(createTenantSection());
        }

        // Drops the placeholder layout handed to the superclass, so only the built content
        // remains.
        removeAll();
        add(content);
    }

    private VerticalLayout createHero() {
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
                "tenant-entitlement-seeding-workbench-hero");
        hero.setPadding(false);
        hero.setSpacing(false);
        hero.setWidthFull();
        return hero;
    }

    private VerticalLayout createEmptySection() {
        VerticalLayout section = createSectionShell();

        Span message = new Span(i18n("dialog.no_tenant_selected").get());
        message.addClassName("flow-workbench-section-copy");
        section.add(message);

        return section;
    }

    private VerticalLayout createTenantSection() {
        VerticalLayout section = createSectionShell();

        // The tenant name is the parameter for the title, the description, both success messages
        // and the confirm message.
        H3 title = new H3(i18n("section.title").params(tenant.getName()).get());
        title.addClassName("flow-entity-workbench-form-section-title");

        Span desc = new Span(i18n("section.description").params(tenant.getName()).get());
        desc.addClassName("flow-workbench-section-copy");

        VerticalLayout lead = new VerticalLayout(title, desc);
        lead.addClassName("flow-workbench-section-lead");
        lead.setPadding(false);
        lead.setSpacing(false);

        HorizontalLayout buttons = new HorizontalLayout();
        buttons.addClassNames("subscription-seeding-dialog__actions",
                "tenant-entitlement-seeding-workbench-actions");
        buttons.setWidthFull();
        buttons.setSpacing(true);

        Button generateButton = new Button(i18n("button.generate").get(), VaadinIcon.PLUS.create());
        generateButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        generateButton.addClassNames("subscription-seeding-dialog__action",
                "subscription-seeding-dialog__action--primary", "tenant-entitlement-seeding-workbench-primary-action");
        // Generate has no confirmation step. If seed throws, the exception leaves the listener
        // before the notification and the callback run.
        generateButton.addClickListener(e -> {
            seedingService.seed(tenant);
            showNotification(i18n("success.generate").params(tenant.getName()).get(), NotificationVariant.LUMO_SUCCESS);
            onActionComplete.run();
        });

        Button clearButton = new Button(i18n("button.clear").get(), VaadinIcon.TRASH.create());
        clearButton.addThemeVariants(ButtonVariant.LUMO_ERROR);
        clearButton.addClassNames("subscription-seeding-dialog__action",
                "subscription-seeding-dialog__action--danger", "tenant-entitlement-seeding-workbench-danger-action");
        // Clear is destructive, so it opens a confirmation instead of acting directly.
        clearButton.addClickListener(e -> openConfirmClearDialog());

        buttons.add(generateButton, clearButton);
        section.add(lead, buttons);
        return section;
    }

    /**
     * Shared unpadded, full-width shell for both the empty section and the tenant section.
     */
    private VerticalLayout createSectionShell() {
        VerticalLayout section = new VerticalLayout();
        section.addClassNames("flow-workbench-section", "flow-entity-workbench-section",
                "tenant-entitlement-seeding-workbench-section");
        section.setPadding(false);
        section.setSpacing(false);
        section.setWidthFull();
        return section;
    }

    private void openConfirmClearDialog() {
        // Only the confirm callback acts: it clears, shows the notification and then runs
        // onActionComplete, while cancel does nothing. The cancel label uses prefix("global.")
        // instead of this dialog's own prefix.
        ConfirmDialog confirmDialog = new ConfirmDialog(
                i18n("confirm.clear.title").get(),
                i18n("confirm.clear.message").params(tenant.getName()).get(),
                i18n("button.clear").get(),
                i18n("button.cancel").prefix("global.").get(),
                () -> {
                    seedingService.clear(tenant);
                    showNotification(i18n("success.clear").params(tenant.getName()).get(), NotificationVariant.LUMO_SUCCESS);
                    onActionComplete.run();
                });
        confirmDialog.open();
    }

    /**
     * Namespace for this dialog's translation keys.
     */
    @Override
    public String getI18nPrefix() {
        return "tenantentitlement.seeding.";
    }
}
