/*
 * Builds a management dialog for one projection with three actions: creating a variant, marking
 * the projection as baseline, and deleting it. The copy action closes the dialog and then runs the
 * caller's createVariant callback. The baseline and delete actions first ask for confirmation.
 * They then go through perform, which calls the service with the projection's id and version, runs
 * the caller's updated or deleted callback, and closes. Version conflicts and validation errors
 * become error notifications while the dialog stays open. In demo mode all three action buttons
 * are disabled.
 */
package ch.horizon.ui.finance.dialog.projection;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.projection.ProjectionPlanningManagementService;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.base.dialog.StandardDialog;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import org.springframework.dao.OptimisticLockingFailureException;

public final class ConsultingPlanningManagementDialog extends StandardDialog {
    public ConsultingPlanningManagementDialog(
            final Projection planning,
            final ProjectionPlanningManagementService service,
            final Runnable createVariant,
            final Runnable updated,
            final Runnable deleted) {
        // The public constructor creates the content layout here, so the private constructor can
        // pass the same instance to the superclass and then keep filling it.
        this(planning, service, createVariant, updated, deleted, new VerticalLayout());
    }

    private ConsultingPlanningManagementDialog(
            final Projection planning,
            final ProjectionPlanningManagementService service,
            final Runnable createVariant,
            final Runnable updated,
            final Runnable deleted,
            final VerticalLayout content) {
        // An empty title is passed to the superclass and replaced right after with the translated
        // one.
        super("", content);
        setHeaderTitle(i18n("title").get());
        content.setPadding(false);
        content.add(new Paragraph(planning.getLabel()));
        // The dialog closes before createVariant runs, and no service call is made here, so
        // creating the variant is left entirely to the callback.
        final var copy = new Button(i18n("copy").get(), VaadinIcon.COPY.create(), ignored -> {
            close();
            createVariant.run();
        });
        // Variant creation is blocked in demo mode, and the same check guards the baseline and
        // delete buttons.
        copy.setEnabled(!DemoAccess.isDemo());
        final var variants = new WorkbenchSupportingSection(new Paragraph(i18n("copy-help").get()), copy);
        variants.setTitle(i18n("variants").get());

        // Id and version come from the planning captured when the dialog was built. The version
        // lets the service report a concurrent change, which perform turns into the
        // optimistic-lock notification.
        final var baseline = new Button(i18n("baseline").get(), VaadinIcon.CHECK.create(), ignored -> new ConfirmDialog(
                i18n("baseline").get(),
                i18n("baseline-confirm").get(),
                i18n("baseline").get(),
                i18n("button.cancel").prefix("global.").get(),
                () -> perform(() -> service.makeBaseline(planning.getId(), planning.getVersion()), updated))
                        .withNonDestructiveConfirmation().open());
        // A projection that is already the baseline gets a disabled button, and the
        // already-baseline text replaces the help text.
        baseline.setEnabled(!planning.isBaseline() && !DemoAccess.isDemo());
        final var basis = new WorkbenchSupportingSection(
                new Paragraph(i18n(planning.isBaseline() ? "already-baseline" : "baseline-help").get()),
                baseline);
        basis.setTitle(i18n("baseline-title").get());
        content.add(variants, basis);

        // Unlike the baseline confirmation, this one is opened without
        // withNonDestructiveConfirmation, and on success it calls deleted instead of updated.
        final var remove = new Button(i18n("delete").get(), VaadinIcon.TRASH.create(), ignored -> new ConfirmDialog(
                i18n("delete").get(),
                i18n("delete-confirm").get(),
                i18n("delete").get(),
                i18n("button.cancel").prefix("global.").get(),
                () -> perform(() -> service.delete(planning.getId(), planning.getVersion()), deleted)).open());
        remove.addThemeVariants(ButtonVariant.LUMO_ERROR, ButtonVariant.LUMO_TERTIARY);
        remove.setEnabled(!DemoAccess.isDemo());
        // The delete button sits in its own full-width footer row aligned to the start, apart from
        // the section buttons in the content.
        final var danger = new HorizontalLayout(remove);
        danger.setWidthFull();
        danger.setJustifyContentMode(FlexComponent.JustifyContentMode.START);
        getFooter().add(danger);
    }

    /**
     * Runs the service change, then the caller's callback, then closes. If change throws, changed
     * never runs and the dialog stays open for another try. Only the two caught exception types
     * become notifications; any other exception propagates out of the confirm action.
     */
    private void perform(final Runnable change, final Runnable changed) {
        try {
            change.run();
            changed.run();
            close();
        } catch (final OptimisticLockingFailureException conflict) {
            showNotification(i18n("optimistic_lock").prefix("error.global.").get(), NotificationVariant.LUMO_ERROR);
        } catch (final BusinessValidationException validation) {
            // A fresh builder is used with the exception's own key and parameters, instead of a
            // key under this dialog's prefix.
            showNotification(new I18nBuilder(this, "").key(validation.getI18nKey())
                    .params(validation.getParams()).get(), NotificationVariant.LUMO_ERROR);
        }
    }

    @Override
    public String getI18nPrefix() {
        return "consulting.cockpit.view.planning.manage.";
    }
}
