/*
 * Public partners page with two sections. A mail link fills the navigation slot, which the
 * template renders before the section list.
 */
package ch.horizon.ui.footer;

import ch.horizon.ui.base.annotation.Breadcrumb;
import ch.horizon.ui.landing.PublicLayout;

import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;

@Route(value = "partners", layout = PublicLayout.class)
@Breadcrumb("partners.title")
@AnonymousAllowed
public class PartnersView extends StaticFooterPageView {

  @Override
  protected String pageKey() {
    return "partners";
  }
  
  @Override
  protected int sectionCount() {
    return 2;
  }
  
  @Override
  protected Anchor createPageNavigation() {
    // Narrows the base Component return type to Anchor; the template still wraps the link in a
    // visual section.
    Anchor action = new Anchor("mailto:partner@company.example", "");
    register(action, "partners.action");
    action.addClassName("public-info-link");
    return action;
  }
}
