/*
 * Renders a money-flow document as absolutely positioned station cards on two stages, one with the
 * desktop layout and one with the mobile layout, each with a generated SVG of connection lines
 * placed ahead of its cards. A shared MoneyFlowGraphState drives bound CSS classes, button texts
 * and ARIA attributes, so orientation and size changes only toggle classes and never recompute the
 * layouts. The motion state is baked into the SVG markup, so each play/pause change rebuilds both
 * SVGs and resets the icon and tooltip, which are not bound. The fullscreen action builds a
 * second, read-only graph, gives it the reference overview if one was set, copies the display
 * state into it and opens it in a dialog. enableReferenceText is meant to run after construction,
 * since it restyles and regroups controls the constructor has already added.
 */
package ch.horizon.ui.finance.view.flowdiagram;

import ch.horizon.finance.model.flowdiagram.MoneyFlowDocument;
import ch.horizon.ui.base.workbench.WorkbenchContextActions;
import ch.horizon.ui.finance.dialog.flowdiagram.MoneyFlowGraphDialog;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Svg;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/** Money flow rendered as station cards with SVG connection lines and presentation controls. */
@Tag("horizon-money-flow-graph")
@JsModule("./horizon-money-flow-export.js")
public class MoneyFlowGraph extends Div {
  /**
   * Namespace written into every SVG string built here: the icons and the connection layers.
   */
  private static final String SVG_NS = "http://www.w3.org/2000/svg";

  /**
   * Source for every state binding in this component; copyDisplayPreferences overwrites it from
   * another graph's state.
   */
  private final MoneyFlowGraphState state;
  private final MoneyFlowDocument document;
  /**
   * Set.copyOf throws on a null set or null elements, so callers must pass a non-null set of
   * non-null ids.
   */
  private final Set<String> missingStationIds;
  /**
   * Stays null when the document has no stations, because the constructor returns before creating
   * it; enableReferenceText relies on this null check.
   */
  private Details textDetails;
  /**
   * Kept so the fullscreen copy can be given the same reference overview.
   */
  private MoneyFlowTextOverview.Texts referenceText;
  /**
   * Both layouts are computed once from the document; later state changes only restyle them and
   * never recompute.
   */
  private final MoneyFlowLayout.Layout desktop;
  private final MoneyFlowLayout.Layout mobile;
  private final Div desktopStage = new Div();
  private final Div mobileStage = new Div();
  private final Div controls = new Div();
  private final Button motionButton;
  private final Labels labels;
  /**
   * Replaced on each updateMotion call; null only until the first call in the constructor.
   */
  private Svg desktopSvg;
  private Svg mobileSvg;

  /**
   * Public entry point that gives each graph its own fresh display state.
   */
  public MoneyFlowGraph(
      MoneyFlowDocument document,
      Set<String> missingStationIds,
      Labels labels,
      Consumer<MoneyFlowDocument.Station> onEdit,
      Consumer<MoneyFlowDocument.Station> onConnect,
      Presentation presentation) {
    this(document, missingStationIds, labels, onEdit, onConnect, presentation, new MoneyFlowGraphState());
  }

  /**
   * Package-private so the display state can be supplied from outside.
   */
  MoneyFlowGraph(
      MoneyFlowDocument document,
      Set<String> missingStationIds,
      Labels labels,
      Consumer<MoneyFlowDocument.Station> onEdit,
      Consumer<MoneyFlowDocument.Station> onConnect,
      Presentation presentation,
      MoneyFlowGraphState state) {
    this.state = state;
    this.document = document;
    this.missingStationIds = Set.copyOf(missingStationIds);
    this.labels = labels;
    addClassName("money-flow-graph");
    // A random id keeps SVG marker ids unique per instance and lets export menu items name their
    // owner; it must be set before connectionSvg and exportItem, which call getId().orElseThrow().
    setId("money-flow-graph-" + UUID.randomUUID());
    getElement().setAttribute("data-export-title", presentation.exportTitle());
    // Cards get edit and connect actions only when both callbacks are present, so the fullscreen
    // copy, built with nulls, is read-only.
    boolean editable = onEdit != null && onConnect != null;
    this.desktop = MoneyFlowLayout.layout(document, false, editable);
    this.mobile = MoneyFlowLayout.layout(document, true, editable);
    // The initial text is overridden by the binding below; the tooltip is set once, not bound, so
    // every state change must reset it by hand.
    this.motionButton = new Button(labels.pauseShort(), motionIcon(), e -> toggleMotion());
    this.motionButton.addClassName("money-flow-graph__motion-toggle");
    this.motionButton.setTooltipText(state.isPlaying() ? labels.pause() : labels.play());
    this.motionButton.bindText(state.playing().map(playing -> playing ? labels.pauseShort() : labels.playShort()));
    this.motionButton
        .getElement()
        .bindAttribute(
            "aria-label",
            state.playing().map(playing -> playing ? labels.pause() : labels.play()));
    // With no stations only the empty message is shown: no controls, stages, legend or text
    // details are built, and the SVGs stay null.
    if (document.stations().isEmpty()) {
      add(new Span(labels.empty()));
      return;
    }

    controls.addClassName("money-flow-graph__controls");
    // With no connections there are no lines to animate, so the toggle is hidden.
    motionButton.setVisible(!document.connections().isEmpty());
    addPresentationControls(document, missingStationIds, presentation);
    // Orientation only switches CSS classes here; any value other than the two known modes clears
    // both classes.
    getElement()
        .getClassList()
        .bind(
            "money-flow-graph--horizontal",
            state.orientation().map(orientation -> "horizontal".equals(orientation)));
    getElement()
        .getClassList()
        .bind("money-flow-graph--vertical", state.orientation().map(orientation -> "vertical".equals(orientation)));
    getElement().getClassList().bind("money-flow-graph--enlarged", state.enlarged());

    desktopStage.addClassNames("money-flow-graph__stage", "money-flow-graph__stage--desktop");
    mobileStage.addClassNames("money-flow-graph__stage", "money-flow-graph__stage--mobile");
    // Stages take the layout's pixel size so cards and SVG share one coordinate system.
    size(desktopStage, desktop);
    size(mobileStage, mobile);
    addStations(desktopStage, desktop, document, missingStationIds, onEdit, onConnect);
    addStations(mobileStage, mobile, document, missingStationIds, onEdit, onConnect);
    // Creates both SVGs for the first time and inserts them as the first child of each stage,
    // ahead of the cards.
    updateMotion();

    Div connectionsText = new Div();
    connectionsText.addClassName("money-flow-graph__text");
    // Builds a text line per station, e.g. label "Salary", area "Income", blank description, not
    // missing, gives "Salary — Income".
    document
        .stations()
        .forEach(station -> connectionsText.add(new Paragraph(station.label()
            + (station.area().isBlank() ? "" : " — " + station.area())
            + (station.description().isBlank() ? "" : ": " + station.description())
            + (missingStationIds.contains(station.id()) ? " — " + labels.missing() : ""))));
    // Maps station ids to labels for the connection lines; a later station with the same id
    // overwrites an earlier one.
    Map<String, String> names = new HashMap<>();
    document.stations().forEach(station -> names.put(station.id(), station.label()));
    document
        .connections()
        .forEach(connection -> connectionsText.add(new Span(names.get(connection.sourceId())
            + " → "
            + names.get(connection.targetId())
            + " ("
            + (connection.kind() == MoneyFlowDocument.FlowKind.REPORTING ? labels.reporting() : labels.money())
            + ")")));

    // The controls come first, then both stages; the legend and text details follow below.
    add(controls, desktopStage, mobileStage);
    Div legend = new Div();
    legend.addClassName("money-flow-graph__legend");
    // Legend entries appear only for kinds that occur in the connections, in the enum's
    // declaration order.
    for (MoneyFlowDocument.FlowKind kind : MoneyFlowDocument.FlowKind.values()) {
      if (document.connections().stream().anyMatch(connection -> connection.kind() == kind)) {
        // Any kind other than MONEY takes the reporting label.
        Span item = new Span(kind == MoneyFlowDocument.FlowKind.MONEY ? labels.money() : labels.reporting());
        item.addClassName("money-flow-graph__legend--" + kind.name().toLowerCase(Locale.ROOT));
        legend.add(item);
      }
    }
    // The text details hold every station and connection line as an accessible text form of the
    // diagram.
    textDetails = new Details(presentation.details(), connectionsText);
    textDetails.addClassName("money-flow-graph__text-details");
    add(legend, textDetails);
  }

  /** Styles the controls as reference toolbar actions and replaces the text details with a reference overview. */
  public MoneyFlowGraph enableReferenceText(MoneyFlowTextOverview.Texts text) {
    // Buttons that are direct children get the toolbar styling, and so do the buttons inside the
    // direction group; other children such as the context menu and the error span are left as they
    // are.
    controls.addClassName("ref-money-flow-graph-controls");
    controls.getChildren().forEach(component -> {
      if (component instanceof Button button) {
        WorkbenchContextActions.configureReferenceToolbarAction(button);
      } else if (component instanceof Div group
          && group.getClassNames().contains("money-flow-graph__directions")) {
        group.addClassName("ref-money-flow-graph-group");
        group.getChildren()
            .filter(Button.class::isInstance)
            .map(Button.class::cast)
            .forEach(WorkbenchContextActions::configureReferenceToolbarAction);
      }
    });
    // Moves the first download button into a new export wrapper appended at the end of the
    // controls; adding it to the wrapper takes it out of its old position.
    controls.getChildren()
        .filter(component -> component instanceof Button
            && component.getClassNames().contains("money-flow-graph__download"))
        .findFirst()
        .ifPresent(download -> {
          Div export = new Div(download);
          export.addClassName("money-flow-graph__export-actions");
          export.addClassName("ref-money-flow-graph-export");
          controls.add(export);
        });
    referenceText = text;
    // Null only for an empty document; otherwise the details are swapped for the reference
    // overview while keeping their open or closed state.
    if (textDetails != null) {
      boolean opened = textDetails.isOpened();
      remove(textDetails);
      textDetails = new Details(text.title(), new MoneyFlowTextOverview(document, missingStationIds, labels, text));
      textDetails.addClassNames("money-flow-graph__text-details", "money-flow-text-details-reference");
      textDetails.setOpened(opened);
      add(textDetails);
    }
    return this;
  }

  /** Copies the display state of another graph, e.g. onto a separately opened expanded graph. */
  void copyDisplayPreferences(MoneyFlowGraph source) {
    // After the state copy, the icon and tooltip are refreshed because they are not bound, and the
    // SVGs are rebuilt because the animation is part of their markup.
    state.copyFrom(source.state);
    this.motionButton.setIcon(motionIcon());
    this.motionButton.setTooltipText(state.isPlaying() ? labels.pause() : labels.play());
    updateMotion();
  }

  /**
   * Flips the playing flag and then brings the unbound icon, tooltip and SVG markup in line with
   * it.
   */
  private void toggleMotion() {
    state.toggleMotion();
    motionButton.setIcon(motionIcon());
    motionButton.setTooltipText(state.isPlaying() ? labels.pause() : labels.play());
    updateMotion();
  }

  /**
   * Both SVGs are built before the old ones are removed; the two fields are always set together,
   * so checking only desktopSvg is enough.
   */
  private void updateMotion() {
    Svg next = connectionSvg(desktop, state.isPlaying());
    Svg nextMobile = connectionSvg(mobile, state.isPlaying());
    if (desktopSvg != null) {
      desktopStage.remove(desktopSvg);
      mobileStage.remove(mobileSvg);
    }
    desktopSvg = next;
    mobileSvg = nextMobile;
    desktopStage.addComponentAsFirst(desktopSvg);
    mobileStage.addComponentAsFirst(mobileSvg);
  }

  /**
   * The custom property exposes the width to the stylesheet alongside the fixed width and height.
   */
  private void size(Div stage, MoneyFlowLayout.Layout layout) {
    stage.getStyle().set("--graph-width", layout.width() + "px");
    stage.getStyle().set("width", layout.width() + "px");
    stage.getStyle().set("height", layout.height() + "px");
  }

  private void addStations(
      Div stage,
      MoneyFlowLayout.Layout layout,
      MoneyFlowDocument document,
      Set<String> missingStationIds,
      Consumer<MoneyFlowDocument.Station> onEdit,
      Consumer<MoneyFlowDocument.Station> onConnect) {
    // Highest rank among placed stations, or 0 when there are none; heading uses it to tell
    // sources, transit and targets apart.
    int lastRank = layout.stations().stream()
        .mapToInt(MoneyFlowLayout.PlacedStation::rank)
        .max()
        .orElse(0);
    for (MoneyFlowLayout.PlacedHeading placed : layout.headings()) {
      // A blank heading text falls back to the rank-derived label.
      Span heading = new Span(placed.text().isBlank() ? heading(placed.rank(), lastRank) : placed.text());
      heading.addClassName("money-flow-graph__heading");
      heading.getStyle().set("left", placed.x() + "px");
      heading.getStyle().set("top", placed.y() + "px");
      stage.add(heading);
    }
    // Counts incoming and outgoing connections per station id across the whole document, which
    // decides the fallback icon below.
    Map<String, Integer> incoming = new HashMap<>();
    Map<String, Integer> outgoing = new HashMap<>();
    document
        .connections()
        .forEach(connection -> {
          incoming.merge(connection.targetId(), 1, Integer::sum);
          outgoing.merge(connection.sourceId(), 1, Integer::sum);
        });
    for (MoneyFlowLayout.PlacedStation placed : layout.stations()) {
      MoneyFlowDocument.Station station = placed.station();
      Div card = new Div();
      card.addClassName("money-flow-graph__station");
      card.getStyle().set("left", placed.x() + "px");
      card.getStyle().set("top", placed.y() + "px");
      card.getStyle().set("width", placed.width() + "px");
      card.getStyle().set("height", placed.height() + "px");
      // Tabindex 0 makes each card keyboard focusable; its label reads e.g. "Broker, missing,
      // Fees" for a missing station with a description.
      card.getElement().setAttribute("tabindex", "0");
      card.getElement().setAttribute("title", station.label());
      boolean missing = missingStationIds.contains(station.id());
      card.getElement()
          .setAttribute(
              "aria-label",
              station.label()
                  + (missing ? ", " + labels.missing() : "")
                  + (station.description().isBlank() ? "" : ", " + station.description()));
      if (missing) {
        card.addClassName("money-flow-graph__station--missing");
      }

      // Portfolio stations get a wallet; otherwise the icon reflects whether the station is a source, target or transit.
      VaadinIcon icon = station.portfolioId() != null
          ? VaadinIcon.WALLET
          : (incoming.getOrDefault(station.id(), 0) == 0 && outgoing.getOrDefault(station.id(), 0) > 0)
              ? VaadinIcon.MONEY_EXCHANGE
              : (outgoing.getOrDefault(station.id(), 0) == 0 ? VaadinIcon.BULLSEYE : VaadinIcon.ARROW_RIGHT);
      // A logo takes precedence, then the derived icon when the symbol is blank, else the symbol
      // text; e.g. a station with 0 incoming and 2 outgoing connections gets MONEY_EXCHANGE, and
      // one with neither gets BULLSEYE, since its outgoing count is 0.
      Div symbol = new Div();
      symbol.addClassName("money-flow-graph__symbol");
      String logo = MoneyFlowExampleCatalog.logoFor(document, station);
      if (logo != null) {
        Image image = new Image(logo, "");
        image.addClassName("money-flow-graph__logo");
        symbol.add(image);
      } else if (station.symbol().isBlank()) {
        symbol.add(icon.create());
      } else {
        symbol.add(new Span(station.symbol()));
        symbol.addClassName("money-flow-graph__symbol--text");
      }
      Div content = new Div();
      content.addClassName("money-flow-graph__content");
      Span name = new Span(station.label());
      name.addClassName("money-flow-graph__name");
      // The badge is built for every card but added only for missing or portfolio-linked stations;
      // missing wins and uses the error variant.
      Badge detail = new Badge(missing ? labels.missing() : labels.linked());
      detail.addThemeVariants(
          BadgeVariant.SMALL, missing ? BadgeVariant.ERROR : BadgeVariant.CONTRAST);
      detail.addClassName("money-flow-graph__detail");
      content.add(name);
      if (missing || station.portfolioId() != null) {
        content.add(detail);
      }
      if (!station.description().isBlank()) {
        Span description = new Span(station.description());
        description.addClassName("money-flow-graph__description");
        content.add(description);
      }
      card.add(symbol, content);
      // Same condition as the editable flag, so the editable styling and the action buttons always
      // appear together.
      if (onEdit != null && onConnect != null) {
        card.addClassName("money-flow-graph__station--editable");
        Div actions = new Div();
        actions.addClassName("money-flow-graph__actions");
        Button edit = new Button(VaadinIcon.PENCIL.create(), e -> onEdit.accept(station));
        Button connect = new Button(VaadinIcon.EXCHANGE.create(), e -> onConnect.accept(station));
        edit.setTooltipText(labels.edit());
        connect.setTooltipText(labels.connect());
        edit.getElement().setAttribute("aria-label", labels.edit() + ": " + station.label());
        connect.getElement().setAttribute("aria-label", labels.connect() + ": " + station.label());
        actions.add(edit, connect);
        card.add(actions);
      }
      stage.add(card);
    }
  }

  private void addPresentationControls(
      MoneyFlowDocument document, Set<String> missing, Presentation text) {
    Div directions = new Div();
    directions.addClassName("money-flow-graph__directions");
    // Parallel arrays: each mode is paired with the label at the same index.
    String[] modes = {"horizontal", "vertical"};
    String[] names = {text.horizontal(), text.vertical()};
    for (int index = 0; index < modes.length; index++) {
      String mode = modes[index];
      // Each button captures its own mode; aria-pressed stays in sync with the shared orientation.
      Button button = new Button(names[index], e -> state.selectOrientation(mode));
      button.getElement()
          .bindAttribute(
              "aria-pressed",
              state.orientation().map(orientation -> String.valueOf(orientation.equals(mode))));
      directions.add(button);
    }
    // The text swaps between enlarge and fit through the binding, and aria-pressed shows the
    // enlarged flag as "true" or "false".
    Button zoom = new Button(text.enlarge(), VaadinIcon.SEARCH_PLUS.create(), e -> state.toggleSize());
    zoom.bindText(state.enlarged().map(enlarged -> enlarged ? text.fit() : text.enlarge()));
    zoom.getElement().bindAttribute("aria-pressed", state.enlarged().map(String::valueOf));
    // The expanded copy shares the document and missing ids but has no edit callbacks; its own
    // fullscreen button is removed, so it cannot open a further dialog from itself.
    Button fullscreen = new Button(text.fullscreen(), fullscreenIcon(), e -> {
      MoneyFlowGraph expanded = new MoneyFlowGraph(document, missing, labels, null, null, text);
      if (referenceText != null) {
        expanded.enableReferenceText(referenceText);
      }
      // Collected into a list first so the children are not removed while the stream is still
      // walking them.
      expanded.controls.getChildren()
          .filter(component -> component.getClassNames().contains("money-flow-graph__fullscreen"))
          .toList()
          .forEach(expanded.controls::remove);
      // Runs last so the copy opens with the current orientation, size and motion; afterwards the
      // two states change independently.
      expanded.copyDisplayPreferences(this);
      MoneyFlowGraphDialog dialog = new MoneyFlowGraphDialog(text.fullscreen(), expanded);
      dialog.open();
    });
    fullscreen.addClassName("money-flow-graph__fullscreen");
    Button download = new Button(text.download(), downloadIcon());
    download.setAriaLabel(text.download());
    download.addClassName("money-flow-graph__download");
    // The download button opens the format menu on a plain click.
    ContextMenu downloads = new ContextMenu(download);
    downloads.setOpenOnClick(true);
    // The JSON entry is offered only when a handler is supplied; SVG and PNG entries are always
    // present.
    if (text.onJsonDownload() != null) {
      downloads.addItem(text.jsonDownload(), e -> text.onJsonDownload().run());
    }
    // These entries have no server listener; they carry data attributes for the export module
    // loaded by this component.
    exportItem(downloads, text.svgDownload(), "svg");
    exportItem(downloads, text.pngDownload(), "png");
    controls.add(
        directions, motionButton, zoom, fullscreen, download, downloads);
    // Starts hidden; its alert role lets assistive technology announce it once it is shown.
    Span exportError = new Span(text.exportError());
    exportError.addClassName("money-flow-graph__export-error");
    exportError.getElement().setAttribute("role", "alert");
    exportError.getElement().setAttribute("hidden", true);
    controls.add(exportError);
  }

  /**
   * The owner attribute ties the item to this graph's element id, so the export reaches the right
   * graph when several are on the page.
   */
  private void exportItem(ContextMenu menu, String label, String format) {
    MenuItem item = menu.addItem(label);
    item.getElement().setAttribute("data-money-flow-export", format);
    item.getElement().setAttribute("data-money-flow-export-owner", getId().orElseThrow());
  }

  /**
   * The path depends on the current playing state, so callers refresh the icon after each state
   * change.
   */
  private Svg motionIcon() {
    return outlineIcon(state.isPlaying() ? "M9 5v14m6-14v14" : "M8 5l11 7-11 7Z");
  }

  private Svg downloadIcon() {
    return outlineIcon("M12 3v12m-5-5 5 5 5-5M5 16v5h14v-5");
  }

  /**
   * Draws a 16 px stroked icon on a 24-unit grid; currentColor makes it follow the button's text
   * color.
   */
  private Svg outlineIcon(String path) {
    return new Svg(
        "<svg xmlns=\""
            + MoneyFlowGraph.SVG_NS
            + "\" width=\"16\" height=\"16\" viewBox=\"0 0 24 24\" fill=\"none\""
            + " stroke=\"currentColor\" stroke-width=\"1.5\" stroke-linecap=\"round\""
            + " stroke-linejoin=\"round\" aria-hidden=\"true\" focusable=\"false\">"
            + "<path d=\""
            + path
            + "\"/></svg>");
  }

  /**
   * Same outline style as outlineIcon but with a slightly heavier stroke.
   */
  private Svg fullscreenIcon() {
    return new Svg(
        "<svg xmlns=\""
            + MoneyFlowGraph.SVG_NS
            + "\" width=\"16\" height=\"16\" viewBox=\"0 0 24 24\" fill=\"none\" stroke=\"currentColor\" stroke-width=\"1.75\" stroke-linecap=\"round\" stroke-linejoin=\"round\" aria-hidden=\"true\" focusable=\"false\"><path d=\"M8 3H3v5m13-5h5v5M3 16v5h5m13-5v5h-5\"/></svg>");
  }

  /**
   * With lastRank 2, rank 0 gives sources, rank 2 targets and rank 1 transit; with lastRank 0,
   * every heading reads as stations.
   */
  private String heading(int rank, int lastRank) {
    if (lastRank == 0) {
      return labels.stations();
    }
    return rank == 0 ? labels.sources() : (rank == lastRank ? labels.targets() : labels.transit());
  }

  /**
   * Marker ids combine the element id and layout width, so ids stay distinct between graphs and
   * between the two stages whenever their widths differ.
   */
  private Svg connectionSvg(MoneyFlowLayout.Layout layout, boolean animated) {
    String moneyMarker = getId().orElseThrow() + "-money-" + layout.width();
    String reportingMarker = getId().orElseThrow() + "-reporting-" + layout.width();
    StringBuilder svg = new StringBuilder("<svg xmlns=\"")
        .append(SVG_NS)
        .append("\" viewBox=\"0 0 ")
        .append(layout.width())
        .append(' ')
        .append(layout.height())
        .append("\" width=\"")
        .append(layout.width())
        .append("\" height=\"")
        .append(layout.height())
        .append("\" aria-hidden=\"true\">");
    svg.append("<defs><marker id=\"").append(moneyMarker)
        .append("\" markerWidth=\"10\" markerHeight=\"10\" refX=\"8\" refY=\"5\" orient=\"auto\" markerUnits=\"userSpaceOnUse\">")
        .append("<path class=\"money-flow-graph__arrow\" d=\"M 1 1 L 9 5 L 1 9 Z\"/></marker>")
        .append("<marker id=\"")
        .append(reportingMarker)
        .append("\" markerWidth=\"10\" markerHeight=\"10\" refX=\"8\" refY=\"5\" orient=\"auto\" markerUnits=\"userSpaceOnUse\">")
        .append("<path class=\"money-flow-graph__arrow money-flow-graph__arrow--reporting\" d=\"M 1 1 L 9 5 L 1 9 Z\"/></marker></defs>");
    // Each connection yields one line whose arrowhead marker matches its kind, plus one moving
    // packet while animated.
    for (int index = 0; index < layout.connections().size(); index++) {
      String path = layout.connections().get(index).path();
      String kind = layout.connections().get(index).connection().kind()
              == MoneyFlowDocument.FlowKind.REPORTING
          ? "reporting"
          : "money";
      svg.append("<path class=\"money-flow-graph__line money-flow-graph__line--")
          .append(kind)
          .append("\" d=\"")
          .append(path)
          .append("\" fill=\"none\" marker-end=\"url(#")
          .append(kind.equals("reporting") ? reportingMarker : moneyMarker)
          .append(")\"/>");
      // Paused rebuilds omit the packets entirely; index 3 starts at -1110 ms, and from index 10
      // on the offset exceeds the 3.4 s duration.
      if (animated) {
        // Negative begin offsets stagger the packets so they do not move in lockstep.
        svg.append("<circle class=\"money-flow-graph__packet money-flow-graph__packet--")
            .append(kind)
            .append("\" r=\"5\" aria-hidden=\"true\">")
            .append("<animateMotion path=\"")
            .append(path)
            .append("\" dur=\"3.4s\" begin=\"")
            .append(-index * 370)
            .append("ms\" repeatCount=\"indefinite\"/></circle>");
      }
    }
    // The layer is hidden from assistive technology; the text details carry the same information.
    svg.append("</svg>");
    return new Svg(svg.toString());
  }

  /** Localized user-visible labels supplied by the calling view. */
  public record Labels(
      String missing,
      String empty,
      String edit,
      String connect,
      String pause,
      String play,
      String pauseShort,
      String playShort,
      String sources,
      String transit,
      String targets,
      String stations,
      String linked,
      String free,
      String money,
      String reporting) {}

  /** Localized controls and explanatory copy for one graph presentation. */
  public record Presentation(
      String horizontal,
      String vertical,
      String enlarge,
      String fit,
      String fullscreen,
      String details,
      String areas,
      String stationList,
      String exportTitle,
      String exportError,
      Map<String, String> explanations,
      String download,
      String jsonDownload,
      String svgDownload,
      String pngDownload,
      Runnable onJsonDownload) {}
}
