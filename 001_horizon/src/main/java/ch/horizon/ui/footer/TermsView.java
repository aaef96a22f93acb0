/*
 * Public terms page built entirely by the shared footer page template from the terms keys, with
 * six sections and no visual or navigation block.
 */
package ch.horizon.ui.footer;

import ch.horizon.ui.base.annotation.Breadcrumb;
import ch.horizon.ui.landing.PublicLayout;

import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;

@Route(value = "terms", layout = PublicLayout.class)
@Breadcrumb("terms.title")
@AnonymousAllowed
public class TermsView extends StaticFooterPageView {

  @Override
  protected String pageKey() {
    return "terms";
  }
  
  @Override
  protected int sectionCount() {
    return 6;
  }
}
