/*
 * Abstract Vaadin view that shows a header and one form editing an entity that belongs to the
 * logged-in user. Subclasses supply createForm, loadEntity and saveEntity. Nothing is built until
 * initialize() runs. That call creates the form, lays out the header and content, wires save and
 * close to saveEntity and resetEditor, loads the entity, and applies translations. The entity and
 * form fields are shared across these steps, and entity stays null while no one is logged in or
 * loading fails.
 */
package ch.horizon.shell.view;

import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.shell.security.SecurityService;
import ch.horizon.ui.base.form.BaseEntityForm;
import ch.horizon.ui.base.workbench.FlowWorkbenchView;
import ch.horizon.ui.base.workbench.WorkbenchHeaderIllustration;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Paragraph;

/**
 * Flow-native single-entity profile workbench.
 *
 * <p>Renders a workbench header and a single form panel for the entity of the logged-in user.
 *
 * @param <T> the entity type
 * @param <F> the form type editing {@code T}
 */
public abstract class FlowWorkbenchProfileView<T extends BaseEntity, F extends BaseEntityForm<T>>
        extends FlowWorkbenchView {

    protected final SecurityService securityService;
    protected T entity;
    protected F form;
    /**
     * The hero text components stay null when an illustration header is used, which is why
     * translateView checks each one.
     */
    private Div heroEyebrow;
    private H2 heroTitle;
    private Paragraph heroCopy;

    /**
     * Construction only adds CSS classes; form and hero fields remain null until initialize() is
     * called.
     */
    public FlowWorkbenchProfileView(SecurityService securityService,
            NavigationService navigationService) {
        super(navigationService);
        this.securityService = securityService;
        addClassNames("flow-profile-workbench", "flow-reference-workbench");
    }

    protected void initialize() {
        configureView();
    }

    protected void configureView() {
        // The form must exist before createContent, which wraps it in the editor panel.
        form = createForm();

        add(createHeader(), createContent());

        form.addListener(BaseEntityForm.SaveEvent.class, event -> {
            // Saving with no loaded entity is only logged and never reaches saveEntity.
            if (entity != null) {
                saveEntity(entity);
            } else {
                StructuredLogEvent.operational("PROFILE_ENTITY_STATE_INVALID", "ui")
                        .with(StructuredLogField.ACTION, "save")
                        .with(StructuredLogField.ENTITY_TYPE, getClass().getSimpleName())
                        .logError(LOG, "Profile entity state invalid");
            }
        });

        // Closing the form reloads the entity from scratch through resetEditor.
        form.addListener(BaseEntityForm.CloseEvent.class, event -> resetEditor());

        // The first load happens before translation, so the form already has its entity when it is
        // translated.
        resetEditor();
        translateView();
    }

    /**
     * Null selects the text hero; subclasses return a path to get the illustrated header instead.
     */
    protected String getHeaderIllustrationPath() {
        return null;
    }

    /**
     * Renders the workbench header using Flow elements only.
     */
    private Component createHeader() {
        if (getHeaderIllustrationPath() != null) {
            // The illustrated header gets its texts here, so heroEyebrow, heroTitle and heroCopy
            // are never created.
            Div header = WorkbenchHeaderIllustration.create(getHeaderIllustrationPath(), i18n("headertext"),
                    i18n("hero.introduction"), i18n("hero.copy"));
            header.addClassName(workbenchClass("hero"));
            return header;
        }
        // The hero is built empty; translateView fills in its text.
        Div hero = new Div();
        hero.addClassNames("header", "flow-workbench-hero", "flow-entity-workbench-hero", workbenchClass("hero"));

        heroEyebrow = new Div();
        heroEyebrow.addClassName("flow-workbench-eyebrow");

        heroTitle = new H2();
        heroTitle.addClassName("flow-workbench-title");

        heroCopy = new Paragraph();
        heroCopy.addClassName("flow-workbench-copy");

        Div text = new Div(heroEyebrow, heroTitle, heroCopy);
        text.addClassName("flow-workbench-hero-text");
        hero.add(text);
        return hero;
    }

    /**
     * Content area: a single form panel using Flow elements only.
     */
    private Component createContent() {
        // The form is nested panel, shell, section, each carrying generic and workbench-specific
        // classes; shell and section fill the available space.
        Div formPanel = new Div(form);
        formPanel.addClassNames("flow-entity-workbench-editor-panel",
                "flow-entity-workbench-form-panel",
                "flow-profile-workbench-form-panel",
                "flow-reference-form-surface",
                workbenchClass("editor-panel"),
                workbenchClass("form-panel"));

        Div shell = new Div(formPanel);
        shell.addClassNames("flow-workbench-data-shell", "flow-entity-workbench-data-shell", workbenchClass("data-shell"));
        shell.setSizeFull();

        Div section = new Div(shell);
        section.addClassNames("flow-workbench-section", "flow-entity-workbench-section", workbenchClass("section"));
        section.setSizeFull();

        return section;
    }

    // --- Abstract contract ---

    /**
     * Creates and returns the form to display in this workbench.
     */
    protected abstract F createForm();

    /**
     * May return null; resetEditor then hides the form.
     */
    protected abstract T loadEntity(SecurityService securityService);

    /**
     * Called only with the entity held by this view, never with null.
     */
    protected abstract void saveEntity(T entity);

    // --- Lifecycle ---

    protected void resetEditor() {
        // Cleared first so that a logged-out user or a failed load leaves no stale entity for the
        // save listener.
        entity = null;
        // Only load the entity for a logged-in user
        if (securityService.isLoggedIn()) {
            // When no one is logged in, the form keeps whatever content and visibility it had
            // before.
            entity = loadEntity(securityService);
            if (entity != null) {
                form.setEntity(entity);
                form.setMode(false);
                form.setVisible(true);
            } else {
                StructuredLogEvent.operational("PROFILE_ENTITY_NOT_LOADED", "ui")
                        .with(StructuredLogField.ENTITY_TYPE, getClass().getSimpleName())
                        .logWarn(LOG, "Profile entity not loaded");
                // The form is hidden rather than shown empty when no entity could be loaded.
                form.setVisible(false);
            }
        }
    }

    @Override
    protected void translateView() {
        // Base texts are translated first; the null checks cover calls made before configureView
        // or with an illustrated header.
        super.translateView();
        if (heroEyebrow != null) {
            heroEyebrow.setText(i18n("hero.eyebrow").get());
        }
        if (heroTitle != null) {
            heroTitle.setText(i18n("hero.title").get());
        }
        if (heroCopy != null) {
            heroCopy.setText(i18n("hero.copy").get());
        }
        if (form != null) {
            form.translate();
        }
    }

    public String getHeaderText() {
        // Uses the same "headertext" key that the illustrated header is built with.
        return i18n("headertext").get();
    }

}
