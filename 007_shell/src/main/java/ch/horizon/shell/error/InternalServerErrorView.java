/*
 * Renders the fallback error page for any Exception inside the admin layout, supplying an
 * exclamation icon, the HTTP 500 status code and the "error.internal_server_error." prefix to the
 * shared error-view base. Because the handled type is plain Exception, it applies to errors that
 * no more specific error view claims; its header is the "title" key under the prefix.
 */
package ch.horizon.shell.error;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.error.BaseErrorView;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.ParentLayout;

import jakarta.annotation.security.PermitAll;

import org.springframework.http.HttpStatus;

@ParentLayout(AdminLayout.class)
@PermitAll
public class InternalServerErrorView extends BaseErrorView<Exception> {

    private static final String I18N_PREFIX_VIEW = "error.internal_server_error.";

    public InternalServerErrorView(NavigationService navigationService , AppIdentity appIdentity) {
        super(navigationService, appIdentity);
    }

    @Override
    protected VaadinIcon getErrorIcon() {
        return VaadinIcon.EXCLAMATION_CIRCLE;
    }

    @Override
    protected int getHttpStatusCode() {
        return HttpStatus.INTERNAL_SERVER_ERROR.value();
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
