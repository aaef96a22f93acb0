package ch.horizon.ui.base.workbench;

import ch.horizon.ui.base.view.BaseView;
import ch.horizon.ui.navigation.NavigationService;

/**
 * Provides the shared root for directly composed Flow workbenches. It contains no grid or toolbar chrome.
 */
public abstract class FlowWorkbenchView extends BaseView {

    protected FlowWorkbenchView(NavigationService navigationService) {
        super(navigationService);
        // Calls the abstract getWorkbenchName during construction, before subclass fields are set.
        // Implementations must not depend on instance fields.
        addClassNames("flow-workbench", workbenchClass("view"));
        setPadding(false);
        setSpacing(false);
    }

    /** Supplies the class prefix used by this workbench. */
    protected abstract String getWorkbenchName();

    /** Returns one workbench-scoped class name. */
    protected String workbenchClass(String suffix) {
        // For example, name "orders" with suffix "view" gives "orders-workbench-view".
        return getWorkbenchName() + "-workbench-" + suffix;
    }
}
