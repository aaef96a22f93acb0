package ch.horizon.ui.base.view;

import ch.horizon.ui.base.form.ReactiveSupport;
import ch.horizon.ui.base.util.SignalEffectSupport;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.util.I18nSupport;

import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.BeforeLeaveEvent;
import com.vaadin.flow.router.BeforeLeaveObserver;
import com.vaadin.flow.router.HasDynamicTitle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract base class for all main application views.
 *
 * <p>Provides common functionality:
 * <ul>
 *   <li>Internationalization support (Horizon I18nSupport)</li>
 *   <li>SLF4J Logger for logging</li>
 *   <li>BeforeEnterObserver hook for subclass access control</li>
 * </ul>
 *
 * <p>Subclasses should override {@link #beforeEnter(BeforeEnterEvent)} for route access control.
 */
public abstract class BaseView
        extends VerticalLayout
        implements HasDynamicTitle, HeaderTextView, I18nSupport, BeforeEnterObserver, BeforeLeaveObserver, ReactiveSupport {

    /**
     * I18n prefix for global elements shared across the application.
     * Used for elements that should work consistently in both portal and entry views.
     */
    protected static final String I18N_PREFIX_GLOBAL = "global.";

    /**
     * getClass() names the logger after the concrete subclass rather than BaseView.
     */
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    protected final NavigationService navigationService;
    /**
     * This default stays in the title until configurePageTitleIdentity assigns the app title.
     */
    private String pageTitleAppName = "Horizon Portal";

    /**
     * This can be called both by Spring injection and directly from a subclass constructor. It
     * only assigns a field, so repeated calls are harmless.
     */
    @Autowired
    protected final void configurePageTitleIdentity(AppIdentity appIdentity) {
        this.pageTitleAppName = appIdentity.getAppTitle();
    }

    /**
     * Constructor for BaseView with required services.
     *
     * @param navigationService         the navigation service
     */
    public BaseView(NavigationService navigationService) {
        this.navigationService = navigationService;

        // Default layout configuration
        setSizeFull();
        setPadding(true);
        setSpacing(true);
        addClassName("portal-view");
        // This runs during BaseView construction, before subclass fields are set, so an override
        // of getViewIdentifier must not rely on them.
        addClassName("view-" + getViewIdentifier());
        // Reading the locale signal makes translateView run once on first attach and again on
        // every locale change.
        SignalEffectSupport.bindOnFirstAttach(this, () -> {
            UIContext.localeSignal().get();
            translateView();
        });
    }

    /**
     * Refreshes translatable labels owned by the concrete view.
     */
    protected void translateView() {
        // Default no-op keeps views without explicitly managed labels simple.
    }

    /**
     * Hook method for performing route access control checks before the view is entered.
     * <p>
     * Subclasses should override this method to implement role-based access control.
     * Called before the view is entered, allowing views to handle navigation prohibition
     * by redirecting, showing notifications, and performing custom actions.
     * <p>
     * <b>Navigation Prohibition Examples:</b>
     * <ul>
     *   <li><b>Redirect:</b> {@code event.forwardTo(SystemConfigViews.DASHBOARD)} - Forward user to another page</li>
     *   <li><b>Notify:</b> {@code Notification.show("Access denied")} - Show error message to user</li>
     *   <li><b>Custom:</b> Any additional logic before navigation is prohibited</li>
     * </ul>
     * <p>
     * <b>Default Implementation:</b>
     * By default, does nothing, allowing all users to enter. Subclasses with role restrictions
     * should override this to check and enforce permissions.
     *
     * @param event the before enter event to potentially redirect navigation
     */
    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        // Default: allow all (subclasses override for access control)
    }

    /**
     * This is final so subclasses hook in through onBeforeLeave instead.
     */
    @Override
    public final void beforeLeave(BeforeLeaveEvent event) {
        onBeforeLeave(event);
    }

    protected void onBeforeLeave(BeforeLeaveEvent event) {
        // Default no-op keeps simple views free from lifecycle boilerplate.
    }

    /**
     * Lowercase view identifier derived from the concrete view class name.
     *
     * <p>Used as a CSS class suffix (view-{id}) for view-specific styling.
     *
     * <p>Class names without the "View" suffix (e.g., UserDetail) fall
     * back to the full lowercased name.
     *
     * @return lowercase view identifier
     */
    protected String getViewIdentifier() {
        String className = getClass().getSimpleName();
        // The match is case-insensitive and anchored to the end. For example, UserDetailView gives
        // "userdetail" and UserDetail gives "userdetail".
        return className.replaceAll("(?i)View$", "").toLowerCase();
    }

    // ============================================================================
    // HasDynamicTitle Implementation
    // ============================================================================

    /**
     * Returns the dynamic page title for the browser tab and history.
     * <p>
     * Combines the application title and " | " with the translated header text
     * from {@link #getHeaderText()}. This provides consistent page titles across
     * the application without manual configuration.
     * <p>
     * The page title appears in:
     * <ul>
     *   <li>Browser tab title</li>
     *   <li>Browser history entries</li>
     * </ul>
     * <p>
     * Example: If {@link #getHeaderText()} returns "Current Portfolio",
     * the page title will be "{app title} | Current Portfolio"
     *
     * @return formatted page title with app name and header text
     */
    public String getPageTitle() {
        // With the default name and header "Dashboard", this yields "Horizon Portal | Dashboard".
        return pageTitleAppName + " | " + getHeaderText();
    }

    // ============================================================================
    // HeaderTextView Callback Methods with Defaults
    // ============================================================================

    /**
     * Handle clicking on the header text.
     * <p>
     * Default: No-op.
     * <p>
     * Subclasses can override to navigate to a detail view or perform other actions
     * when user clicks on the view's header title.
     */
    @Override
    public void clickHeader() {
        // Default: No action
    }

    // ============================================================================
    // I18nSupport Implementation
    // ============================================================================

    /**
     * Returns the I18n message key prefix for this view.
     * <p>
     * Subclasses must implement this method to provide a unique prefix based on their
     * view class name. The prefix should be lowercase and end with a dot.
     * <p>
     * Examples:
     * <ul>
     *   <li>UserMaintenanceView → "user-maintenance-view."</li>
     *   <li>UserDetailView → "user-detail-view."</li>
     *   <li>DashboardView → "dashboard-view."</li>
     * </ul>
     *
     * @return the I18n prefix for messages in this view
     */
    @Override
    public abstract String getI18nPrefix();

    // ============================================================================
    // View Refresh Pattern
    // ============================================================================

    /**
     * Checks if view should refresh based on state version.
     * <p>
     * Helper method for checking if refresh is needed.
     *
     * @param lastProcessedRevision the last processed state version
     * @param currentStateRevision the current state version
     * @return true if state has changed since last update
     */
    protected boolean shouldRefresh(long lastProcessedRevision, long currentStateRevision) {
        // The check is strictly greater, so equal revisions do not refresh. For example, last 3
        // and current 4 gives true, while 4 and 4 gives false.
        return currentStateRevision > lastProcessedRevision;
    }
}
