/*
 * Renders the error page for NotFoundException inside the admin layout, giving the shared
 * error-view base a question-mark icon, the HTTP 404 status code and the "error.not_found."
 * message prefix. It is also where NotFoundEntryView's reroute lands, so direct visits to
 * "not-found" paths and unknown routes show the same page and header text.
 */
package ch.horizon.shell.error;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.error.BaseErrorView;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.NotFoundException;
import com.vaadin.flow.router.ParentLayout;

import jakarta.annotation.security.PermitAll;

import org.springframework.http.HttpStatus;

@ParentLayout(AdminLayout.class)
@PermitAll
public class RouteNotFoundErrorView extends BaseErrorView<NotFoundException> {

    private static final String I18N_PREFIX_VIEW = "error.not_found.";

    public RouteNotFoundErrorView(NavigationService navigationService, AppIdentity appIdentity) {
        super(navigationService, appIdentity);
    }

    @Override
    protected VaadinIcon getErrorIcon() {
        return VaadinIcon.QUESTION_CIRCLE_O;
    }

    @Override
    protected int getHttpStatusCode() {
        return HttpStatus.NOT_FOUND.value();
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
