/*
 * Public imprint page built entirely by the shared footer page template from the imprint keys,
 * with three sections and no extra content.
 */
package ch.horizon.ui.footer;

import ch.horizon.ui.base.annotation.Breadcrumb;
import ch.horizon.ui.landing.PublicLayout;

import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;

@Route(value = "imprint", layout = PublicLayout.class)
@Breadcrumb("imprint.title")
@AnonymousAllowed
public class ImprintView extends StaticFooterPageView {

  @Override
  protected String pageKey() {
    return "imprint";
  }
  
  @Override
  protected int sectionCount() {
    return 3;
  }
}
