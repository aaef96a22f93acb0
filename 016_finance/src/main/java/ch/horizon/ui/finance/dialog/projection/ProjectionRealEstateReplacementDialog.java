/*
 * A modal dialog that swaps the real estate linked to a projection member for another candidate
 * property. A combo box loads candidates from the replacement service page by page, using the
 * typed filter text, the offset and limit, and a sort by name then id. The chosen property is held
 * in a signal that drives both the save button's enabled state and the editor's dirty flag. Save
 * sends the planning id, the member id, the member version read when the dialog opened and the
 * chosen property id. On success it hands the returned projection to the caller's callback and
 * closes; a version conflict or a validation error shows a notification and leaves the dialog
 * open.
 */
package ch.horizon.ui.finance.dialog.projection;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.data.pagination.OffsetPageRequest;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.model.property.RealEstate;
import ch.horizon.finance.service.projection.ProjectionRealEstateReplacementService;
import ch.horizon.ui.base.dialog.GuardedWorkbenchDialog;
import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.util.function.Consumer;

import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;

public final class ProjectionRealEstateReplacementDialog extends GuardedWorkbenchDialog {

    private final ValueSignal<RealEstate> selected = new ValueSignal<>(null);

    public ProjectionRealEstateReplacementDialog(Long planningId,
                                                 ProjectionRealEstate member,
                                                 ProjectionRealEstateReplacementService service,
                                                 Consumer<Projection> saved) {
        // The public constructor creates the content layout here so the private one can pass it to
        // super and still fill it afterwards.
        this(planningId, member, service, saved, new VerticalLayout());
    }

    private ProjectionRealEstateReplacementDialog(Long planningId,
                                                  ProjectionRealEstate member,
                                                  ProjectionRealEstateReplacementService service,
                                                  Consumer<Projection> saved,
                                                  VerticalLayout content) {
        super(content);
        setModality(ModalityMode.STRICT);
        setHeaderTitle(i18n("title").get());

        // The version is read once, before any edit, and sent to replace as the expected version;
        // a mismatch reaches the optimistic-lock catch below.
        int expectedVersion = member.getVersion();
        var property = new ComboBox<RealEstate>(i18n("property").get());
        property.setItemLabelGenerator(RealEstate::getLabel);
        // An absent filter becomes the empty string. The long count is clamped before the int
        // cast, so a count of 3_000_000_000 becomes 2_147_483_647 instead of wrapping to a
        // negative number.
        property.setItems(DataProvider.fromFilteringCallbacks(
                query -> service.candidates(
                        query.getFilter().orElse(""),
                        new OffsetPageRequest(query.getOffset(), query.getLimit(),
                                Sort.by("name", "id"))
                ).stream(),
                query -> (int) Math.min(Integer.MAX_VALUE,
                        service.countCandidates(query.getFilter().orElse("")))));
        property.setWidthFull();
        property.setRequiredIndicatorVisible(true);
        // Two-way binding: the combo box shows the signal's value, and each user pick is written
        // back through selected::set.
        property.bindValue(selected, selected::set);

        Button cancel = new Button(i18n("button.cancel").prefix("global.").get(), event -> close());
        Button save = new Button(i18n("save").get(), event -> {
            try {
                // peek reads the value without tracking it. The button is enabled only while a
                // property is selected, so getId is never reached on a null selection.
                Projection updated = service.replace(planningId, member.getId(), expectedVersion,
                        selected.peek().getId());
                saved.accept(updated);
                // Bypasses the close guard, because the selection is still set and
                // hasUnsavedChanges would otherwise report unsaved changes.
                closeWithoutConfirmation();
            } catch (OptimisticLockingFailureException conflict) {
                showNotification(i18n("optimistic_lock").prefix("error.global.").get(),
                        NotificationVariant.LUMO_ERROR);
            } catch (BusinessValidationException validation) {
                // The builder is given an empty prefix, so the exception's own key is used as is,
                // filled with its parameters.
                showNotification(new I18nBuilder(this, "")
                                .key(validation.getI18nKey())
                                .params(validation.getParams())
                                .get(),
                        NotificationVariant.LUMO_ERROR);
            }
        });
        // The button is enabled only when a property is picked, the user is not in demo mode, and
        // the picked id differs from the member's current property; re-picking the current one
        // keeps it disabled.
        save.bindEnabled(Signal.computed(() -> selected.get() != null
                && !DemoAccess.isDemo()
                && !selected.get().getId().equals(member.getRealEstate().getId())));
        configureEditorActions(cancel, save);

        getFooter().add(cancel, save);
        content.setPadding(false);
        content.add(createRequiredFieldsContext(new Span(member.getRealEstate().getLabel())),
                new Paragraph(i18n("copy").get()), property);

        // Re-runs on every selection change; any non-null pick marks the editor dirty, even the
        // current property.
        Signal.effect(this, () -> setEditorDirty(selected.get() != null));
    }

    @Override
    protected boolean hasUnsavedChanges() {
        // Uses peek so the check creates no signal dependency; any selection counts as unsaved
        // until save closes the dialog.
        return selected != null && selected.peek() != null;
    }

    @Override
    public String getI18nPrefix() {
        // This is the base for keys such as "title", "property" and "save", which are requested
        // without their own prefix() call.
        return "projection.real-estate.replace.";
    }
}
