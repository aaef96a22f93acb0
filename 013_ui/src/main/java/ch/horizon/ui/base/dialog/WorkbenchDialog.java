/*
 * Abstract base for dialogs that adds a workbench style class and a responsive width to a
 * StandardDialog, with an option to widen it and a helper that builds an unpadded, full-width body
 * layout.
 */
package ch.horizon.ui.base.dialog;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public abstract class WorkbenchDialog extends StandardDialog {

    protected WorkbenchDialog(String title, Component content, Button... footerActions) {
        super(title, content, footerActions);
        addClassName("workbench-dialog");
        // With 1rem = 16px, a 600px viewport gives calc = 568px, which is below 44rem (704px), so
        // the dialog keeps a 16px margin on each side.
        setWidth("min(44rem, calc(100vw - 2rem))");
        setMaxWidth("calc(100vw - 2rem)");
    }

    public void useWideContent() {
        setWidth("min(68rem, calc(100vw - 2rem))");
    }

    protected VerticalLayout createWorkbenchContent(String className) {
        VerticalLayout content = new VerticalLayout();
        content.addClassNames("flow-workbench", "workbench-dialog__content");
        // A null or blank className is skipped, so only the two shared classes are applied.
        if (className != null && !className.isBlank()) {
            content.addClassName(className);
        }
        content.setPadding(false);
        content.setSpacing(false);
        content.setWidthFull();
        return content;
    }
}
