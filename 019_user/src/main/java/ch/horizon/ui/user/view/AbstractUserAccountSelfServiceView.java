/*
 * Base for account self-service views that builds one fixed layout: an illustrated hero header
 * above a section, shell and panel nested around the subclass's body. The constructor builds both
 * parts, so getHeaderIllustrationPath and createBody run during superclass construction, before
 * subclass field initializers. Implementations of these methods must therefore not depend on their
 * own instance fields. Subclasses build their body from the helpers for icon-and-text action cards
 * and rows of action components, which share the self-service CSS classes.
 */
package ch.horizon.ui.user.view;

import ch.horizon.ui.base.workbench.FlowWorkbenchView;
import ch.horizon.ui.base.workbench.WorkbenchHeaderIllustration;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

abstract class AbstractUserAccountSelfServiceView extends FlowWorkbenchView {
    private final String i18nPrefix;

    protected AbstractUserAccountSelfServiceView(NavigationService navigationService, String i18nPrefix) {
        super(navigationService);
        // Assigned before the header and content are built, because createHeader reads it.
        this.i18nPrefix = i18nPrefix;
        addClassNames("flow-profile-workbench", "flow-reference-workbench", "user-account-self-service-view");
        add(createHeader(), createContent());
    }

    private Component createHeader() {
        Div header = WorkbenchHeaderIllustration.create(
                getHeaderIllustrationPath(),
                i18n("headertext").prefix(i18nPrefix),
                i18n("hero.introduction").prefix(i18nPrefix),
                i18n("hero.copy").prefix(i18nPrefix)
        );
        header.addClassName(workbenchClass("hero"));
        return header;
    }

    protected abstract String getHeaderIllustrationPath();

    private Component createContent() {
        // The nesting is section, then shell, then panel, then body, and each level carries the
        // generic workbench classes plus the view-specific ones from workbenchClass.
        Div panel = new Div(createBody());
        panel.addClassNames("flow-entity-workbench-editor-panel", "flow-entity-workbench-form-panel", "flow-profile-workbench-form-panel", "flow-reference-form-surface");
        panel.addClassName(workbenchClass("editor-panel"));
        panel.addClassName(workbenchClass("form-panel"));

        Div shell = new Div(panel);
        shell.addClassNames("flow-workbench-data-shell", "flow-entity-workbench-data-shell");
        shell.addClassName(workbenchClass("data-shell"));
        shell.setSizeFull();

        Div section = new Div(shell);
        section.addClassNames("flow-workbench-section", "flow-entity-workbench-section");
        section.addClassName(workbenchClass("section"));
        section.setSizeFull();
        return section;
    }

    protected abstract Component createBody();

    /**
     * Decorates the given components in place and returns a card laid out as icon, a text column,
     * and then the action. modifierClass is added next to the base card class so that card
     * variants can be styled.
     */
    protected Div createActionCard(
            Icon icon,
            Span title,
            Span copy,
            Component action,
            String modifierClass,
            Component... details
    ) {
        icon.addClassName("user-account-self-service-icon");
        // The icon is marked decorative so that screen readers skip it.
        icon.getElement().setAttribute("aria-hidden", "true");

        title.addClassName("user-account-self-service-title");
        // The Span gets a heading role at level 2, so assistive technology treats it as a heading
        // without changing the element type.
        title.getElement().setAttribute("role", "heading");
        title.getElement().setAttribute("aria-level", "2");

        copy.addClassName("user-account-self-service-copy");

        Div text = new Div(title, copy);
        // Details follow the title and copy in the given order; an empty varargs adds nothing.
        text.add(details);
        text.addClassName("user-account-self-service-text");

        Div card = new Div(icon, text, action);
        card.addClassNames("user-account-self-service-card", modifierClass);
        return card;
    }

    protected HorizontalLayout createActions(Component... actions) {
        // Actions are placed in a row, centered on the cross axis, with spacing and no padding.
        HorizontalLayout layout = new HorizontalLayout(actions);
        layout.setPadding(false);
        layout.setSpacing(true);
        layout.setAlignItems(FlexComponent.Alignment.CENTER);
        layout.addClassName("user-account-self-service-actions");
        return layout;
    }

    @Override
    public String getHeaderText() {
        // Uses the same "headertext" key as the hero, so the shell header and the hero title
        // match.
        return i18n("headertext").prefix(i18nPrefix).get();
    }

    @Override
    public String getI18nPrefix() {
        return i18nPrefix;
    }
}
