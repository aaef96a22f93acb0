/*
 * Renders a menu tree as a drill-down list for small screens. The constructor builds every section
 * title, folder button and route link once, and three signals decide which of them show: the open
 * folder path, the search text and the current view. Opening a folder or going back only replaces
 * the folder path. filter switches to a flat search over all links, and updateCurrentItem marks
 * the active link and opens the folder that holds it. The open path can be read and restored as a
 * list of title keys.
 */
package ch.horizon.shell.layout;

import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.navigation.MenuEntryDto;
import ch.horizon.ui.util.I18nSupport;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Nav;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/** Drilldown page for the touch-friendly navigation model used on small screens. */
final class MobileAppNavigation extends Div implements I18nSupport {

  /**
   * Immutable copy of the root list; isSection tests membership in it, so only entries equal to a
   * root entry can be sections.
   */
  private final List<MenuEntryDto> entries;
  /**
   * Chain of opened folders, empty at the root; each folder button and link is shown when this
   * equals its own parent chain.
   */
  private final ValueSignal<List<MenuEntryDto>> folderPath = new ValueSignal<>(List.of());
  /**
   * Always holds normalized text; any non-empty value switches every item from drill-down to
   * search visibility.
   */
  private final ValueSignal<String> searchQuery = new ValueSignal<>("");
  private final ValueSignal<Class<?>> currentView = new ValueSignal<>(null);
  /**
   * Filled by addEntries: each non-section entry maps to the sections enclosing it, which
   * searchPathLabel prepends to its folder path.
   */
  private final Map<MenuEntryDto, List<MenuEntryDto>> sectionPaths = new LinkedHashMap<>();
  private final H2 heading = new H2();
  /**
   * No-op until setFolderOpenedHandler replaces it, so openFolder can always call it.
   */
  private Runnable folderOpenedHandler = () -> {};

  MobileAppNavigation(List<MenuEntryDto> entries) {
    this.entries = List.copyOf(entries);
    addClassName("mobile-app-navigation");

    Button back =
        new Button(
            VaadinIcon.ARROW_LEFT.create(),
            (ComponentEventListener<ClickEvent<Button>>) event -> openParent());
    back.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
    back.addClassName("mobile-navigation-back");
    back.getElement()
        .bindAttribute(
            "aria-label",
            Signal.computed(() -> {
              // Reading the locale signal makes this computed value depend on it, so the label is
              // recomputed after a locale change; the same pattern recurs in the label helpers
              // below.
              UIContext.localeSignal().get();
              return i18n("admin.layout.navigation.back").get();
            }));
    // Going back only makes sense inside a folder and outside search mode.
    back.bindVisible(
        Signal.computed(() -> !folderPath.get().isEmpty() && searchQuery.get().isEmpty()));

    heading.addClassName("mobile-navigation-title");
    // A tabindex of -1 lets focusHeading move focus here from script without adding the heading to
    // the tab order.
    heading.getElement().setAttribute("tabindex", "-1");
    heading.bindText(Signal.computed(this::headingText));

    Span path = new Span();
    path.addClassName("mobile-navigation-path");
    path.bindText(Signal.computed(() -> pathLabel(folderPath.get())));
    path.bindVisible(
        Signal.computed(() -> !folderPath.get().isEmpty() && searchQuery.get().isEmpty()));
    Div title = new Div(path, heading);
    title.addClassName("mobile-navigation-heading");

    Div header = new Div(back, title);
    header.addClassName("mobile-navigation-header");

    Nav links = new Nav();
    links.addClassName("mobile-navigation-items");
    // The navigation landmark is named after the same text as the visible heading.
    links.getElement().bindAttribute("aria-label", Signal.computed(this::headingText));
    // Builds every item for the whole tree now; later changes only toggle visibility through the
    // signals.
    addEntries(links, entries, List.of(), List.of());

    Span empty = new Span();
    empty.addClassName("navigation-empty");
    empty.getElement().setAttribute("role", "status");
    i18n("admin.layout.navigation.no-results").bindText(empty);
    // Shown only when there is search text and no routed entry anywhere in the tree matches it.
    empty.bindVisible(
        Signal.computed(
            () -> !searchQuery.get().isEmpty() && !hasSearchResult(entries, List.of())));

    add(header, links, empty);
  }

  /**
   * Walks the tree depth-first, appending components to links in tree order; parents is the folder
   * chain that must be open for an item to show, sections the enclosing section titles.
   */
  private void addEntries(
      Nav links,
      List<MenuEntryDto> items,
      List<MenuEntryDto> parents,
      List<MenuEntryDto> sections) {
    for (MenuEntryDto entry : items) {
      // A section adds a heading and inlines its children at the same folder level, extending only
      // the sections chain.
      if (isSection(entry)) {
        H3 section = new H3();
        section.addClassName("app-navigation-section-title");
        section.bindText(Signal.computed(() -> labelText(entry)));
        section.bindVisible(
            Signal.computed(() -> searchQuery.get().isEmpty() && folderPath.get().equals(parents)));
        links.add(section);
        List<MenuEntryDto> nextSections = new ArrayList<>(sections);
        nextSections.add(entry);
        addEntries(links, entry.getSubEntries(), parents, List.copyOf(nextSections));
        continue;
      }

      // Records the enclosing sections even for entries that later turn out to have no route.
      sectionPaths.put(entry, sections);

      // An entry with children becomes a folder button; if it also has a route, a link for it
      // follows after its children.
      if (!entry.getSubEntries().isEmpty()) {
        Button folder = new Button();
        folder.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        folder.addClassName("mobile-navigation-folder");
        folder.getElement().setAttribute("data-navigation-folder", entry.getTitleKey());
        if (entry.getIcon() != null) {
          folder.setPrefixComponent(entry.getIcon().create());
        }
        Span label = label(entry);
        Span children = new Span();
        children.addClassName("mobile-navigation-description");
        children.bindText(
            Signal.computed(
                () ->
                    entry.getSubEntries().stream()
                        .map(this::labelText)
                        .collect(Collectors.joining(" · "))));
        Div caption = new Div(label, children);
        caption.addClassName("mobile-navigation-caption");
        folder.getElement().appendChild(caption.getElement());
        folder.getElement().appendChild(VaadinIcon.ANGLE_RIGHT.create().getElement());
        folder.bindVisible(
            Signal.computed(() -> searchQuery.get().isEmpty() && folderPath.get().equals(parents)));
        // For a folder C inside B, parents is [B] and nextPath [B, C]; clicking the button opens
        // [B, C], and its children are built with [B, C] as their parents.
        List<MenuEntryDto> nextPath = new ArrayList<>(parents);
        nextPath.add(entry);
        folder.addClickListener(
            (ComponentEventListener<ClickEvent<Button>>) event -> openFolder(nextPath));
        links.add(folder);
        addEntries(links, entry.getSubEntries(), List.copyOf(nextPath), sections);
      }
      if (hasRoute(entry)) {
        // The href comes from the route item that AppNavigation builds for the entry; the anchor
        // text stays empty because the caption is added as children.
        Anchor link =
            new Anchor(
                AppNavigation.createRouteItem(
                        i18n(entry.getTitleKey()).get(), entry.getViewClass())
                    .getPath(),
                "");
        link.addClassName("mobile-navigation-link");
        if (entry.getIcon() != null) {
          link.add(entry.getIcon().create());
        }
        Span parentLabel = new Span();
        parentLabel.addClassName("mobile-navigation-description");
        parentLabel.bindText(Signal.computed(() -> searchPathLabel(entry, parents)));
        // In search results the parent path is shown only when the entry sits in some folder or
        // section.
        parentLabel.bindVisible(
            Signal.computed(
                () ->
                    !searchQuery.get().isEmpty() && (!parents.isEmpty() || !sections.isEmpty())));
        Div caption = new Div(label(entry), parentLabel);
        caption.addClassName("mobile-navigation-caption");
        link.add(caption);
        // Browsing shows links in the open folder only; searching shows every matching link
        // regardless of folder.
        link.bindVisible(
            Signal.computed(
                () ->
                    searchQuery.get().isEmpty()
                        ? folderPath.get().equals(parents)
                        : matches(entry, parents)));
        link.getElement()
            .getClassList()
            .bind("app-nav-item-current", Signal.computed(() -> isCurrent(entry)));
        link.getElement()
            .bindAttribute(
                "aria-current", Signal.computed(() -> isCurrent(entry) ? "page" : null));
        links.add(link);
      }
    }
  }

  private Span label(MenuEntryDto entry) {
    Span label = new Span();
    label.addClassName("mobile-navigation-label");
    label.bindText(Signal.computed(() -> labelText(entry)));
    return label;
  }

  /**
   * Null becomes an empty query, which returns to browsing.
   */
  void filter(String query) {
    searchQuery.set(normalize(query));
  }

  /**
   * Marks the link whose view class is a supertype of the content's class and opens the folder
   * containing it; null content clears both.
   */
  void updateCurrentItem(Component content) {
    Class<?> target = content == null ? null : content.getClass();
    currentView.set(target);
    folderPath.set(findParentPath(entries, List.of(), target));
  }

  void setFolderOpenedHandler(Runnable handler) {
    folderOpenedHandler = Objects.requireNonNull(handler);
  }

  /**
   * Uses peek so that calling it does not add a signal dependency.
   */
  List<String> getFolderPath() {
    return folderPath.peek().stream().map(MenuEntryDto::getTitleKey).toList();
  }

  /**
   * Resolves keys level by level, searching each level with sections flattened away; for keys [a,
   * b, x] where x matches no folder under b, the path becomes [a, b].
   */
  void restoreFolderPath(List<String> keys) {
    List<MenuEntryDto> path = new ArrayList<>();
    List<MenuEntryDto> available = navigationEntries(entries);
    for (String key : keys) {
      MenuEntryDto folder =
          available.stream()
              .filter(entry -> entry.getTitleKey().equals(key) && !entry.getSubEntries().isEmpty())
              .findFirst()
              .orElse(null);
      if (folder == null) {
        break;
      }
      path.add(folder);
      available = navigationEntries(folder.getSubEntries());
    }
    folderPath.set(List.copyOf(path));
  }

  /**
   * Copies the list so that a subList view from openParent is not stored, then notifies the
   * handler and moves focus to the new heading.
   */
  private void openFolder(List<MenuEntryDto> path) {
    folderPath.set(List.copyOf(path));
    folderOpenedHandler.run();
    focusHeading();
  }

  private void openParent() {
    List<MenuEntryDto> path = folderPath.peek();
    if (!path.isEmpty()) {
      openFolder(path.subList(0, path.size() - 1));
    }
  }

  private void focusHeading() {
    heading.getElement().callJsFunction("focus");
  }

  /**
   * Returns the folder chain above the first routed entry whose view class accepts target;
   * sections add nothing to the chain, and an empty list means root level or no match.
   */
  private List<MenuEntryDto> findParentPath(
      List<MenuEntryDto> items, List<MenuEntryDto> parents, Class<?> target) {
    for (MenuEntryDto entry : items) {
      if (target != null && hasRoute(entry) && entry.getViewClass().isAssignableFrom(target)) {
        return parents;
      }
      List<MenuEntryDto> nextPath = new ArrayList<>(parents);
      if (!isSection(entry)) {
        nextPath.add(entry);
      }
      List<MenuEntryDto> found = findParentPath(entry.getSubEntries(), List.copyOf(nextPath), target);
      if (!found.isEmpty()) {
        return found;
      }
    }
    return List.of();
  }

  /**
   * Walks the whole tree the same way addEntries builds it, stopping at the first routed entry
   * that matches the current query.
   */
  private boolean hasSearchResult(List<MenuEntryDto> items, List<MenuEntryDto> parents) {
    for (MenuEntryDto entry : items) {
      if (hasRoute(entry) && matches(entry, parents)) {
        return true;
      }
      List<MenuEntryDto> nextPath = new ArrayList<>(parents);
      if (!isSection(entry)) {
        nextPath.add(entry);
      }
      if (hasSearchResult(entry.getSubEntries(), nextPath)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The searched text is the path plus the label; in the path "Admin / Users", label "Roles" gives
   * "admin / users roles", which contains "users r".
   */
  private boolean matches(MenuEntryDto entry, List<MenuEntryDto> parents) {
    return normalize(searchPathLabel(entry, parents) + " " + labelText(entry))
        .contains(searchQuery.get());
  }

  /**
   * Combines the section titles stored for the entry with its folder chain; an entry missing from
   * sectionPaths gets no section part.
   */
  private String searchPathLabel(MenuEntryDto entry, List<MenuEntryDto> parents) {
    List<MenuEntryDto> path = new ArrayList<>(sectionPaths.getOrDefault(entry, List.of()));
    path.addAll(parents);
    return pathLabel(path);
  }

  /**
   * Flattens sections into their children, so the result contains only folders and links at one
   * level.
   */
  private List<MenuEntryDto> navigationEntries(List<MenuEntryDto> items) {
    List<MenuEntryDto> result = new ArrayList<>();
    for (MenuEntryDto entry : items) {
      if (isSection(entry)) {
        result.addAll(navigationEntries(entry.getSubEntries()));
      } else {
        result.add(entry);
      }
    }
    return List.copyOf(result);
  }

  /**
   * Only called for entries with a route, so the view class is never null here.
   */
  private boolean isCurrent(MenuEntryDto entry) {
    Class<?> current = currentView.get();
    return current != null && entry.getViewClass().isAssignableFrom(current);
  }

  /**
   * Search mode shows the results title; otherwise the last opened folder's label, or the root
   * title when no folder is open.
   */
  private String headingText() {
    UIContext.localeSignal().get();
    if (!searchQuery.get().isEmpty()) {
      return i18n("admin.layout.navigation.results").get();
    }
    List<MenuEntryDto> path = folderPath.get();
    return path.isEmpty()
        ? i18n("admin.layout.navigation.title").get()
        : labelText(path.getLast());
  }

  private String pathLabel(List<MenuEntryDto> path) {
    UIContext.localeSignal().get();
    return path.stream().map(this::labelText).collect(Collectors.joining(" / "));
  }

  private String labelText(MenuEntryDto entry) {
    UIContext.localeSignal().get();
    return i18n(entry.getTitleKey()).get();
  }

  /**
   * Only classes annotated with Route count as navigable; other view classes are treated like
   * plain folders.
   */
  private boolean hasRoute(MenuEntryDto entry) {
    return entry.getViewClass() != null && entry.getViewClass().isAnnotationPresent(Route.class);
  }

  /**
   * A section is a root entry with children but no route.
   */
  private boolean isSection(MenuEntryDto entry) {
    return entries.contains(entry) && !hasRoute(entry) && !entry.getSubEntries().isEmpty();
  }

  /**
   * Strips the value and lowercases it with the root locale, so "  Users " becomes "users"
   * whatever the user's locale is.
   */
  private String normalize(String value) {
    return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
  }

  @Override
  public String getI18nPrefix() {
    return "";
  }
}
