/*
 * Maps the "not-found" route and every path below it, via the wildcard parameter, to the not-found
 * error handling: setParameter ignores the parameter and reroutes to NotFoundException, which the
 * error view for that exception then renders. It shares the "error.not_found." prefix with
 * RouteNotFoundErrorView, so both resolve the same "title" text.
 */
package ch.horizon.shell.error;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.view.BaseView;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.HasUrlParameter;
import com.vaadin.flow.router.NotFoundException;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.WildcardParameter;

import jakarta.annotation.security.PermitAll;

@Route(value = NotFoundEntryView.ROUTE, layout = AdminLayout.class)
@PermitAll
public class NotFoundEntryView extends BaseView implements HasUrlParameter<String> {

    public static final String ROUTE = "not-found";

    public NotFoundEntryView(NavigationService navigationService) {
        super(navigationService);
    }

    @Override
    public void setParameter(
            BeforeEvent event,
            @WildcardParameter String parameter
    ) {
        // Runs before the view is shown, so the user sees the error view rather than this empty
        // one; the wildcard value, including an empty one, is discarded.
        event.rerouteToError(NotFoundException.class);
    }

    @Override
    public String getI18nPrefix() {
        return "error.not_found.";
    }

    @Override
    public String getHeaderText() {
        return i18n("title").get();
    }
}
