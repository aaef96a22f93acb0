package ch.horizon.ui.base.workbench;

import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.component.tabs.TabsVariant;

/** View-scoped primary navigation using the shared workbench supporting-section shell. */
public final class WorkbenchViewSwitcher {

    /**
     * Only static factories; not instantiable.
     */
    private WorkbenchViewSwitcher() {
    }

    /** Applies the shared page-switcher container to a caller-created Vaadin tab set. */
    public static WorkbenchSupportingSection create(Tabs tabs) {
        return create(tabs, null);
    }

    /** Applies the shared page-switcher container to a caller-created Vaadin tab set. */
    public static WorkbenchSupportingSection create(Tabs tabs, I18nBuilder title) {
        tabs.setWidthFull();
        tabs.addThemeVariants(TabsVariant.LUMO_EQUAL_WIDTH_TABS);

        WorkbenchSupportingSection section = new WorkbenchSupportingSection(tabs);
        section.useInlineHeading();
        section.addClassName("flow-workbench-view-switcher");
        // With more than two tabs, equal widths would squeeze the labels. Instead the tabs size to
        // their content and are capped at the container width. For example, three tabs switch to
        // auto width.
        if (tabs.getComponentCount() > 2) {
            section.addClassName("flow-workbench-view-switcher-many");
            tabs.removeThemeVariants(TabsVariant.LUMO_EQUAL_WIDTH_TABS);
            tabs.setWidth("auto");
            tabs.setMaxWidth("100%");
        }
        // A null title falls back to the shared title key under "global.view-switcher.".
        section.bindTitle(title == null ? new I18nBuilder(section, "global.view-switcher.").key("title") : title);
        return section;
    }
}
