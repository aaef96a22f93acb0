/*
 * Root layout for the public routes, such as the landing page: a plain Div with the id
 * "public-layout" that hosts the route content.
 */
package ch.horizon.ui.landing;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.router.RouterLayout;
import com.vaadin.flow.server.auth.AnonymousAllowed;

/**
 * Minimal passive layout for public routes.
 */
@AnonymousAllowed
public class PublicLayout extends Div implements RouterLayout {
    public PublicLayout() {
        setId("public-layout");
    }
}
