/*
 * Renders the error page for AccessDeniedException inside the admin layout, giving the shared
 * error-view base a lock icon, the HTTP 403 status code and the "error.access_denied." message
 * prefix. The header text is the "title" key resolved under that prefix, so a translation must
 * exist for "error.access_denied.title".
 */
package ch.horizon.shell.error;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.error.BaseErrorView;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.AccessDeniedException;
import com.vaadin.flow.router.ParentLayout;

import jakarta.annotation.security.PermitAll;

import org.springframework.http.HttpStatus;

@ParentLayout(AdminLayout.class)
@PermitAll
public class AccessDeniedView extends BaseErrorView<AccessDeniedException> {

    /**
     * Trailing dot matters: i18n keys such as "title" are appended directly to this prefix.
     */
    private static final String I18N_PREFIX_VIEW = "error.access_denied.";

    public AccessDeniedView(
            NavigationService navigationService,
            AppIdentity appIdentity
    ) {
        super(navigationService, appIdentity);
    }

    @Override
    protected VaadinIcon getErrorIcon() {
        return VaadinIcon.LOCK;
    }

    @Override
    protected int getHttpStatusCode() {
        return HttpStatus.FORBIDDEN.value();
    }

    @Override
    public String getHeaderText() {
        return i18n("title").get();
    }

    @Override
    public String getI18nPrefix() {
        return I18N_PREFIX_VIEW;
    }
}
