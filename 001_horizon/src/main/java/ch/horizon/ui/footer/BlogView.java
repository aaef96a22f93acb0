/*
 * Public blog page built by the shared footer page template with a single section, whose title and
 * copy use the blog.section.1 keys.
 */
package ch.horizon.ui.footer;

import ch.horizon.ui.base.annotation.Breadcrumb;
import ch.horizon.ui.landing.PublicLayout;

import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;

@Route(value = "blog", layout = PublicLayout.class)
@Breadcrumb("blog.title")
@AnonymousAllowed
public class BlogView extends StaticFooterPageView {

  @Override
  protected String pageKey() {
    return "blog";
  }
  
  @Override
  protected int sectionCount() {
    return 1;
  }
}
