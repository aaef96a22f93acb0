/*
 * Decorates an existing FormLayout for a named workbench. It builds CSS class names from the
 * workbench name, sets up two-column responsive steps, creates section leads and wide rows with
 * their column spans, and styles the form's action bar. Section-lead texts are filled in later
 * through the injected translator function. Whether createSectionLead uses an H2 title depends on
 * the reference class, which configureWorkbenchLayout(true) must set first.
 */
package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasText;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.Optional;
import java.util.function.Function;

public final class FlowWorkbenchFormHelper {

    public static final String FORM_SIZE = "40rem";

    private final FormLayout formLayout;
    private final String workbenchName;
    private final Function<String, String> translator;

    public FlowWorkbenchFormHelper(FormLayout formLayout, String workbenchName, Function<String, String> translator) {
        this.formLayout = formLayout;
        this.workbenchName = workbenchName;
        this.translator = translator;
    }

    public String workbenchClass(String suffix) {
        // Example: workbenchName "order" with suffix "form" gives "order-workbench-form".
        return workbenchName + "-workbench-" + suffix;
    }

    public String formClass(String suffix) {
        // Example: with workbenchName "order", formClass("section") gives
        // "order-workbench-form-section".
        return workbenchClass("form-" + suffix);
    }

    public void configureWorkbenchLayout() {
        configureWorkbenchLayout(false);
    }

    public void configureWorkbenchLayout(boolean referenceEditor) {
        // The boolean form adds or removes the class, so passing false also removes an earlier
        // reference marker.
        formLayout.setClassName("flow-reference-form", referenceEditor);
        formLayout.addClassNames("flow-workbench", "flow-entity-workbench-form", workbenchClass("form"));
        // One column below 640px and two from there on; components given colspan 2 fill a whole
        // row.
        formLayout.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("640px", 2));
    }

    /**
     * A nested form of up to three columns, stepping at 30rem and 48rem, that spans both columns
     * of the outer form.
     */
    public FormLayout createNumericRow(Component... fields) {
        var row = new FormLayout(fields);
        row.addClassName("flow-workbench-numeric-row");
        row.setWidthFull();
        row.setResponsiveSteps(
                new FormLayout.ResponsiveStep("0", 1),
                new FormLayout.ResponsiveStep("30rem", 2),
                new FormLayout.ResponsiveStep("48rem", 3));
        formLayout.setColspan(row, 2);
        return row;
    }

    /**
     * A reference form gets an H2 title and any other form a Span. keyBase is stored as an element
     * property, and both texts stay empty until translateSectionLead runs.
     */
    public Div createSectionLead(String keyBase) {
        var reference = formLayout.hasClassName("flow-reference-form");
        var title = reference ? new H2() : new Span();
        title.addClassNames("flow-entity-workbench-form-section-title", formClass("section-title"));
        var copy = new Paragraph();
        copy.addClassNames("flow-entity-workbench-form-section-copy", formClass("section-copy"));
        var section = new Div(title, copy);
        section.getElement().setProperty("data-section-key", keyBase);
        return section;
    }

    public void configureSection(Div section) {
        section.addClassNames("flow-entity-workbench-form-section", formClass("section"));
        // Spanning two columns keeps the section on a full row of the outer form.
        formLayout.setColspan(section, 2);
    }

    public void addPrimaryFieldClass(Component component) {
        component.addClassNames("flow-entity-workbench-form-primary-field", formClass("primary-field"));
    }

    public void addFieldClass(Component component) {
        component.addClassNames("flow-entity-workbench-form-field", formClass("field"));
    }

    public void addCheckboxClass(Component component) {
        component.addClassNames("flow-entity-workbench-form-checkbox", formClass("checkbox"));
    }

    public void addSpan2Class(Component component) {
        component.addClassNames("flow-entity-workbench-form-span-2", formClass("span-2"));
        // Besides the class, the component spans both outer columns.
        formLayout.setColspan(component, 2);
    }

    public void configureWorkbenchActionBar() {
        // Does nothing when the form has no matching action bar.
        getActionBar()
                .ifPresent(actionBar -> actionBar.addClassNames(
                        "flow-entity-workbench-form-actions", formClass("actions")));
    }

    /**
     * The title is found by its class and the copy as the first Paragraph child. Example: keyBase
     * "address" looks up "address.title" and "address.copy".
     */
    public void translateSectionLead(Div section, String keyBase) {
        if (section == null) {
            return;
        }
        section.getChildren()
                .filter(component -> component.hasClassName("flow-entity-workbench-form-section-title"))
                .map(HasText.class::cast)
                .findFirst()
                .ifPresent(title -> title.setText(translator.apply(keyBase + ".title")));
        section.getChildren()
                .filter(Paragraph.class::isInstance)
                .map(Paragraph.class::cast)
                .findFirst()
                .ifPresent(copy -> copy.setText(translator.apply(keyBase + ".copy")));
    }

    /**
     * Only direct children are searched; the first HorizontalLayout with class
     * "entity-form-actions" is returned.
     */
    private Optional<HorizontalLayout> getActionBar() {
        return formLayout.getChildren()
                .filter(HorizontalLayout.class::isInstance)
                .map(HorizontalLayout.class::cast)
                .filter(layout -> layout.getClassNames().contains("entity-form-actions"))
                .findFirst();
    }
}
