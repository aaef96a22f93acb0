/*
 * Template for the public footer pages. Subclasses supply a key prefix and a section count.
 * createContent assembles a hero, an optional visual block, an optional navigation block and a
 * numbered list of text sections, in that order. Each text element is registered under a key
 * formed from the prefix, such as terms.section.2.copy, and each section gets an id built the same
 * way. The two optional hooks return null by default and are then skipped; configureInfoSection
 * lets pages add to single sections.
 */
package ch.horizon.ui.footer;

import ch.horizon.ui.common.BasePublicView;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Section;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.router.HasDynamicTitle;

abstract class StaticFooterPageView extends BasePublicView implements HasDynamicTitle {

  /**
   * Prefix for every translation key and section id on the page, so changing it renames all keys
   * and anchor targets.
   */
  protected abstract String pageKey();

  /**
   * Number of sections rendered, numbered from 1; zero leaves the section list container empty.
   */
  protected abstract int sectionCount();

  @Override
  public Component createContent() {
    Div content = new Div();
    content.addClassName("footer-info-page");
    content.add(createHero());
    Component pageVisual = createPageVisual();
    if (pageVisual != null) {
      content.add(createVisualSection(pageVisual));
    }
    Component navigation = createPageNavigation();
    if (navigation != null) {
      content.add(createVisualSection(navigation));
    }
    content.add(createSections());
    return content;
  }

  @Override
  public String getPageTitle() {
    // Reads the same key as the hero heading, for example privacy.title, then appends a fixed
    // suffix.
    return this.i18n(this.key("title")).get() + " | Finavita";
  }

  protected Component createPageNavigation() {
    return null;
  }

  protected Component createPageVisual() {
    return null;
  }

  private Section createHero() {
    Div container = createLandingContainer();
    container.addClassName("footer-info-hero");
    Span eyebrow = new Span();
    eyebrow.addClassName("landing-eyebrow");
    register(eyebrow, this.key("eyebrow"));
    H1 title = new H1();
    title.addClassName("footer-info-title");
    register(title, this.key("title"));
    Paragraph copy = new Paragraph();
    copy.addClassName("footer-info-copy");
    register(copy, this.key("intro"));
    container.add(eyebrow, title, copy);
    return createSection(container);
  }

  private Section createSections() {
    Div container = createLandingContainer();
    container.addClassName("footer-info-section-list");
    for (int index = 1; index <= sectionCount(); index++) {
      container.add(createInfoSection(index));
    }
    return createSection(container);
  }

  private Section createVisualSection(Component visual) {
    Div container = createLandingContainer();
    container.addClassName("footer-info-visual");
    container.add(visual);
    Section section = createSection(container);
    section.addClassName("footer-info-visual-section");
    return section;
  }

  private Div createInfoSection(int index) {
    Div section = new Div();
    section.addClassName("footer-info-section");
    // Ids such as privacy-section-3 are the targets of the privacy page's contents links.
    section.setId(this.pageKey() + "-section-" + index);
    H2 title = new H2();
    title.addClassName("footer-info-section-title");
    register(title, this.key("section." + index + ".title"));
    Paragraph copy = new Paragraph();
    copy.addClassName("footer-info-section-copy");
    register(copy, this.key("section." + index + ".copy"));
    section.add(title, copy);
    // Runs after the title and copy are added, so any extra content a page adds follows them.
    configureInfoSection(index, section);
    return section;
  }

  protected void configureInfoSection(int index, Div section) {
    // Pages override this to add extra content to a section.
  }

  private String key(String suffix) {
    return this.pageKey() + "." + suffix;
  }
}
