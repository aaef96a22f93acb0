package ch.horizon.ui.base.view;

/**
 * Interface for views that provide dynamic header text.
 * <p>
 * This interface enables views to provide context-specific header text
 * based on the currently active scope (tab, master/detail state, etc.). The header text
 * is displayed in the application's navigation header.
 * <p>
 * <b>State-Aware Header Text:</b>
 * Views should compute header text based on current view state:
 * <ul>
 *   <li>Master-detail views: Show form title and entity name (e.g., form title followed by the user's name)</li>
 *   <li>Tab navigation: Show active tab title</li>
 *   <li>Simple views: Show static descriptive text</li>
 * </ul>
 * <p>
 * <b>Implementation Pattern:</b>
 * <pre>
 * public class UserMaintenanceView extends BaseView implements HeaderTextView {
 *     private User selectedUser;
 *     private boolean editMode;
 *
 *     @Override
 *     public String getHeaderText() {
 *         if (editMode) {
 *             String formTitle = i18n("form.title.update").get();
 *             String userName = selectedUser.getFullName();
 *             return formTitle + ": " + userName;
 *         }
 *         return i18n("selection.title").get();
 *     }
 *
 *     @Override
 *     public String getI18nPrefix() {
 *         return "user-maintenance-view.";
 *     }
 * }
 * </pre>
 * <p>
 * <b>Recommended implementation:</b> Extend {@link BaseView} which implements this interface.
 *
 * @see BaseView
 */
public interface HeaderTextView {

    /**
     * Get dynamic header text for display in application navigation header.
     * <p>
     * The text should reflect the current view state (edit mode, selected items, active tab, etc.).
     * <p>
     * <b>Implementation guidelines:</b>
     * <ul>
     *   <li>Use I18n for all text - never hardcode display labels</li>
     *   <li>Handle null objects defensively (e.g., selectedUser.isNew())</li>
     *   <li>Combine multiple pieces of information when relevant (e.g., action + entity name)</li>
     *   <li>Return empty string if no meaningful context available</li>
     * </ul>
     *
     * @return the header text to display, never null (return empty string if no text)
     */
    String getHeaderText();

    /**
     * Handle click on the header text.
     * <p>
     * This method is called when the user clicks on the view's header title.
     * Implementations can perform contextual actions like navigating to a detail page,
     * refreshing data, or showing additional information.
     * <p>
     * <b>Common use cases:</b>
     * <ul>
     *   <li>Account overview: Navigate to profile view</li>
     *   <li>Dashboard summaries: Navigate to detailed report</li>
     *   <li>Wizard steps: Reset to beginning of wizard</li>
     *   <li>Master-detail views: Could return to list view or clear selection</li>
     * </ul>
     * <p>
     * <b>Default behavior:</b> {@link BaseView} implements this as a no-op.
     */
    void clickHeader();
}
