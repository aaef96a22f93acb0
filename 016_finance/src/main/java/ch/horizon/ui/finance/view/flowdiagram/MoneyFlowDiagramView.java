/*
 * Vaadin route view where users list, preview, create, edit, import and export money flow diagrams
 * made of stations and the connections between them. The flags editorOpen and draftOpen, together
 * with diagramId and selectedExample, decide which panel is visible: the list and start options,
 * the portfolio draft form, an example preview, a saved diagram preview or the editor.
 * showCurrentPanel reads these flags after each transition. While editing, the stations and
 * connections lists and the exchange signal hold the working copy; document() snapshots them, and
 * isDirty compares that snapshot and the title with cleanTitle and cleanDocument. Row fields write
 * changes back through replaceStation and replaceConnection, which redraw the graph, while render
 * rebuilds every row. Any step that could throw away edits first passes through guardUnsaved.
 */
package ch.horizon.ui.finance.view.flowdiagram;

import ch.horizon.core.data.pagination.OffsetPageRequest;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.portfolio.PortfolioSearch;
import ch.horizon.finance.model.flowdiagram.MoneyFlowDocument;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.service.flowdiagram.FindiagramJsonCodec;
import ch.horizon.finance.service.flowdiagram.FindiagramValidationException;
import ch.horizon.finance.service.flowdiagram.MoneyFlowDiagramService;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.view.BaseView;
import ch.horizon.ui.base.workbench.WorkbenchCenteredState;
import ch.horizon.ui.base.workbench.WorkbenchEditorDisclosure;
import ch.horizon.ui.base.workbench.WorkbenchEditorPreviewLayout;
import ch.horizon.ui.base.workbench.WorkbenchGridActions;
import ch.horizon.ui.base.workbench.WorkbenchModeSwitcher;
import ch.horizon.ui.base.workbench.WorkbenchPageHeader;
import ch.horizon.ui.base.workbench.WorkbenchReadOnlyTableSupport;
import ch.horizon.ui.base.workbench.WorkbenchRequiredFieldsLegend;
import ch.horizon.ui.base.workbench.WorkbenchResponsiveCollection;
import ch.horizon.ui.base.workbench.WorkbenchStickyActionBar;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.base.workbench.WorkbenchValidationSummary;
import ch.horizon.ui.finance.view.support.FinanceHeaderIllustration;
import ch.horizon.ui.navigation.FeatureAccess;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Focusable;
import com.vaadin.flow.component.HasValidation;
import com.vaadin.flow.component.Svg;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.NativeButton;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.component.upload.UploadI18N;
import com.vaadin.flow.router.BeforeLeaveEvent;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import jakarta.annotation.security.RolesAllowed;
import jakarta.persistence.EntityNotFoundException;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes the container build a new instance on every lookup, so the mutable editor
 * state kept in this class's fields belongs to one view instance. Both RolesAllowed and
 * FeatureAccess must allow the user before the route is reachable.
 */
@Service
@Scope("prototype")
@Route(value = "money-flow-diagrams", layout = AdminLayout.class)
@RolesAllowed("USER")
@FeatureAccess("FINANCE_MONEY_FLOW_DIAGRAM")
@MenuEntry(icon = VaadinIcon.EXCHANGE, titleKey = "flowdiagram.menu", order = 30, featureKey = "FINANCE_MONEY_FLOW_DIAGRAM", parentTitleKey = "finance.layout.menu.analysis")
public class MoneyFlowDiagramView extends BaseView {

	/**
	 * getI18nPrefix returns this prefix, so a key such as "title" is looked up under it. Calls
	 * that add prefix("global.") switch to the shared keys instead.
	 */
	private static final String I18N_PREFIX = "flowdiagram.";
	/**
	 * Serves as the size of the first list page, the size of each keyset page fetched by
	 * listAfter, and the grid page size.
	 */
	private static final int PAGE_SIZE = 20;
	/**
	 * Checked by addStation, addPortfolioStation and previewPortfolioDraft before a station is
	 * added. Imported, loaded and example documents are taken over without this check.
	 */
	private static final int MAX_STATIONS = 40;
	/**
	 * Checked only by addConnection. Connections that arrive with a loaded, imported or example
	 * document are not counted against it.
	 */
	private static final int MAX_CONNECTIONS = 80;

	private final MoneyFlowDiagramService service;
	private final PortfolioService portfolioService;
	/**
	 * Title of the diagram being edited. Its value drives the header context, the preview heading,
	 * the graph title and the dirty check against cleanTitle.
	 */
	private final TextField title = new TextField();
	/**
	 * Picks a portfolio to link as a new station. While it holds a value, hasPendingStationInput
	 * is true, which triggers the unsaved-changes prompt, blocks JSON export and makes save try to
	 * add the station first.
	 */
	private final ComboBox<Portfolio> portfolio = new ComboBox<>();
	/**
	 * Multi-select for the portfolio draft. Items are MoneyFlowPortfolioOption values, so only the
	 * id and label travel to previewPortfolioDraft.
	 */
	private final MultiSelectComboBox<MoneyFlowPortfolioOption> draftPortfolio = new MultiSelectComboBox<>();

	private final Div listPanel = new Div();
	private final Div listItems = new Div();
	private final Grid<MoneyFlowDiagramService.Summary> listTable = new Grid<>();
	/**
	 * Shows the same listedDiagrams either as the grid or as the card list in listItems.
	 * renderList fills both.
	 */
	private final WorkbenchResponsiveCollection listCollection = new WorkbenchResponsiveCollection(
			listTable, listItems, 48);
	private final Div startPanel = new Div();
	private final Div exampleChoices = new Div();
	private final Div examplePreviewPanel = new Div();
	private final Badge examplePreviewStatus = new Badge();
	private final Div examplePreviewGraph = new Div();
	private final Div exampleAreas = new Div();
	private final Div savedPreviewPanel = new Div();
	private final Badge savedPreviewStatus = new Badge();
	private final H2 savedPreviewHeading = new H2();
	private final Div savedPreviewGraph = new Div();
	private final Div savedAreas = new Div();
	private final Div editorAreas = new Div();
	private final Div draftPanel = new Div();
	private final Div editor = new Div();
	private final Div graph = new Div();
	private final Div editorPreviewPanel = new Div();
	/**
	 * The same state object goes to every MoneyFlowGraph built for the saved preview and for the
	 * editor, so it outlives the graph components that renderGraph throws away and recreates.
	 */
	private final MoneyFlowGraphState editorGraphState = new MoneyFlowGraphState();
	private final Div stationRows = new Div();
	private final Div portfolioForm = new Div();
	private final Div connectionRows = new Div();
	private final Paragraph message = new Paragraph();
	private final Paragraph listMessage = new Paragraph();
	private final Paragraph emptyList = new Paragraph();
	private final Paragraph listHelp = new Paragraph();
	private final Paragraph startHelp = new Paragraph();
	private final Paragraph draftHelp = new Paragraph();
	private final Paragraph exampleHelp = new Paragraph();
	private final Paragraph examplePreviewHelp = new Paragraph();
	private final Paragraph stationSectionHelp = new Paragraph();
	private final Paragraph editorContext = new Paragraph();
	private final Paragraph connectionSectionHelp = new Paragraph();
	private final Badge dirtyStatus = new Badge();
	private final WorkbenchPageHeader pageHeader;
	private final WorkbenchEditorPreviewLayout editorWorkspace;
	private final WorkbenchValidationSummary draftValidationSummary = new WorkbenchValidationSummary();
	private final WorkbenchCenteredState emptyState = new WorkbenchCenteredState();
	private final H3 emptyHeading = new H3();
	private final Span requiredLegend = new Span();
	private final Span listCount = new Span();
	/**
	 * Total count from the first list page. listCount is bound to it, and open() lowers it when a
	 * listed diagram turns out to be gone.
	 */
	private final ValueSignal<Long> listTotal = new ValueSignal<>(0L);
	private final WorkbenchValidationSummary validationSummary = new WorkbenchValidationSummary();
	/**
	 * Becomes true on the first save attempt. From then on refreshEditorValidation checks the form
	 * live after each row change. resetEditor sets it back to false.
	 */
	private final ValueSignal<Boolean> editorValidationRequested = new ValueSignal<>(false);
	private final Button emptyCreate = new Button(VaadinIcon.PLUS.create());
	private final H2 startHeading = new H2();
	private final H2 examplePreviewHeading = new H2();
	private final H2 draftHeading = new H2();
	private final H3 stationSectionHeading = new H3();
	private final H3 connectionSectionHeading = new H3();
	private final H3 previewSectionHeading = new H3();
	/**
	 * Holds every page loaded so far. Its last element is the cursor that refreshList passes to
	 * listAfter for the next page.
	 */
	private final List<MoneyFlowDiagramService.Summary> listedDiagrams = new ArrayList<>();
	/**
	 * Working copy of the editor's stations, in display order. It is never shared directly;
	 * document() copies it into an immutable list.
	 */
	private final List<MoneyFlowDocument.Station> stations = new ArrayList<>();
	private final List<MoneyFlowDocument.Connection> connections = new ArrayList<>();
	/**
	 * Ids of the station and connection entries that are expanded, so the open and closed state
	 * survives the full row rebuild in render. render removes ids that no longer exist.
	 */
	private final ValueSignal<Set<String>> expandedEntries = new ValueSignal<>(Set.of());
	/**
	 * Disclosure for each station or connection id. replaceStation and replaceConnection update an
	 * entry's summary through this map without rebuilding the row.
	 */
	private final Map<String, WorkbenchEditorDisclosure> editorEntries = new HashMap<>();
	/**
	 * Field to focus or mark invalid for each station's name. For a portfolio-linked station the
	 * read-only name is replaced by the area field.
	 */
	private final Map<String, TextField> stationNameFields = new HashMap<>();
	/**
	 * Source and target boxes for each connection id, filled by connectionEditorRow and used by
	 * validateEditor and addConnection. Both maps are cleared whenever the connection rows are
	 * rebuilt.
	 */
	private final Map<String, ComboBox<MoneyFlowDocument.Station>> connectionSourceFields = new HashMap<>();
	private final Map<String, ComboBox<MoneyFlowDocument.Station>> connectionTargetFields = new HashMap<>();
	private final Button overviewButton = new Button(VaadinIcon.ARROW_LEFT.create());
	private final Button blankButton = new Button(VaadinIcon.PLUS.create());
	private final Button portfoliosButton = new Button(VaadinIcon.PLUS.create());
	private final Button exampleButton = new Button(VaadinIcon.EYE.create());
	private final Button editExampleButton = new Button(VaadinIcon.PENCIL.create());
	private final WorkbenchModeSwitcher modeSwitcher = new WorkbenchModeSwitcher(this::requestMode);
	private final WorkbenchSupportingSection modeSection = new WorkbenchSupportingSection(modeSwitcher);
	private final Button closeSavedButton = new Button(VaadinIcon.ARROW_LEFT.create());
	private final Button previewButton = new Button(VaadinIcon.CHECK.create());
	private final Button cancelDraftButton = new Button(VaadinIcon.BAN.create());
	private final Button saveButton = new Button(VaadinIcon.CHECK.create());
	private final Button deleteButton = new Button(VaadinIcon.TRASH.create());
	private final Button portfolioModeButton = new Button();
	private final Button stationBottomButton = new Button(VaadinIcon.PLUS.create());
	private final Button connectionBottomButton = new Button(VaadinIcon.PLUS.create());
	private final Button stationButton = new Button(VaadinIcon.PLUS.create());
	private final Button linkPortfolioButton = new Button(VaadinIcon.CHECK.create());
	private final Button cancelPortfolioButton = new Button(VaadinIcon.BAN.create());
	private final Button connectionButton = new Button(VaadinIcon.PLUS.create());
	private final Button cancelInputButton = new Button(VaadinIcon.BAN.create());
	private final Button undoButton = new Button(VaadinIcon.ROTATE_LEFT.create());
	private final Button reloadButton = new Button(VaadinIcon.REFRESH.create());
	private final Button moreButton = new Button();
	private final Button importJsonButton = new Button(VaadinIcon.UPLOAD.create());
	private final Anchor jsonDownload = new Anchor();
	private final Upload jsonUpload;
	private final Paragraph jsonMessage = new Paragraph();
	/**
	 * Exchange metadata carried over from a loaded, imported or example document. It is null for
	 * blank and portfolio-draft diagrams, and filteredExchange trims it to the current stations.
	 */
	private final ValueSignal<MoneyFlowDocument.Exchange> exchange = new ValueSignal<>(null);
	/**
	 * A null value means the editor content has never been saved, so save creates a diagram
	 * instead of updating one.
	 */
	private Long diagramId;
	/**
	 * Version of the loaded diagram, sent back with save and delete so the service can detect a
	 * concurrent change.
	 */
	private int version;
	/**
	 * A value of 0 makes refreshList reload from the start. The More button raises it to append
	 * the next page.
	 */
	private int pageIndex;
	/**
	 * Baseline for isDirty. open() fills it from the loaded diagram, and resetEditor sets it to an
	 * empty title and an empty document.
	 */
	private String cleanTitle = "";
	private MoneyFlowDocument cleanDocument = MoneyFlowDocument.empty();
	/**
	 * Snapshot from just before the most recent removal, allowing one undo step. clearUndo drops
	 * it as soon as any other edit happens.
	 */
	private MoneyFlowDocument undoDocument;
	private Set<String> undoMissingStationIds = Set.of();
	/**
	 * Station ids that the loaded diagram reports as missing. Station rows show them with the
	 * missing text, and the graphs receive them.
	 */
	private Set<String> missingStationIds = Set.of();
	private boolean editorOpen;
	private boolean draftOpen;
	/**
	 * True while the editor holds a catalog example, so closeEditor returns to that example's
	 * preview instead of the start page.
	 */
	private boolean exampleMode;
	private MoneyFlowExampleCatalog.Example selectedExample;

	/**
	 * The configure calls must come before the page header and the editor workspace are built.
	 * placePreviewLink needs the title field to already sit inside the wrapper that
	 * configureEditor creates, and orElseThrow fails otherwise.
	 */
	public MoneyFlowDiagramView(NavigationService navigationService,
								MoneyFlowDiagramService service,
								PortfolioService portfolioService) {
		super(navigationService);
		this.service = service;
		this.portfolioService = portfolioService;
		addClassNames("money-flow-view",
				"flow-workbench",
				"flow-reference-workbench");
		exampleAreas.setWidthFull();
		savedAreas.setWidthFull();
		editorAreas.setWidthFull();
		configureList();
		configurePortfolioCombo(portfolio);
		configureDraftPortfolioCombo();
		configureExamplePreview();
		configureSavedPreview();
		configureDraft();
		configureEditor();
		exampleAreas.addClassName("money-flow-view__example-areas");
		savedAreas.addClassName("money-flow-view__editor-areas");
		editorAreas.addClassName("money-flow-view__editor-areas");
		// The upload hands the whole file content to importJson. The metadata argument is ignored.
		MoneyFlowJsonUploadHandler uploadHandler = new MoneyFlowJsonUploadHandler(
				(metadata, data) -> importJson(data));
		jsonUpload = new Upload(uploadHandler);
		jsonUpload.setUploadButton(importJsonButton);
		jsonUpload.setDropAllowed(false);
		jsonUpload.setAcceptedFileExtensions(".json");
		jsonUpload.setMaxFiles(1);
		// Files above the codec's byte limit, with the wrong extension, or beyond the single
		// allowed file are rejected by the upload component and reported with the generic import
		// error.
		jsonUpload.setMaxFileSize(FindiagramJsonCodec.MAX_FILE_BYTES);
		jsonUpload.addFileRejectedListener(event -> showJsonError("json.import.error"));
		// Emptying the file list after every upload keeps the one-file limit from blocking the
		// next import.
		jsonUpload.addAllFinishedListener(event -> jsonUpload.clearFileList());
		// Failed uploads report through ui.access, so the message is updated with the UI session
		// locked.
		uploadHandler.whenComplete(success -> {
			if (!success) {
				getUI().ifPresent(ui -> ui.access(() -> showJsonError("json.import.error")));
			}
		});
		jsonUpload.addClassName("money-flow-view__file-import");
		configureStart();
		pageHeader = new WorkbenchPageHeader(portfoliosButton, false);
		FinanceHeaderIllustration.addTo(pageHeader, "money-paths", i18n("reference.introduction"));
		pageHeader.setStatus(dirtyStatus);
		// The editor header context always shows the title without leading or trailing whitespace,
		// updated as the user types.
		editorContext.bindText(valueSignal(title).map(String::strip));
		pageHeader.setContext(editorContext);
		modeSection.useInlineHeading();
		modeSection.addClassName("money-flow-view__mode-section");
		overviewButton.addClassNames(
				"flow-entity-workbench-editor-back",
				"money-flow-view__panel-action");
		editorWorkspace = new WorkbenchEditorPreviewLayout(editor,
				new Div(editorPreviewPanel, editorAreas));
		editorWorkspace.placePreviewLink(
				(Div) title.getParent().orElseThrow());
		// The Diagram tab shows the saved preview and the Edit tab shows the editor workspace.
		// requestMode decides whether a switch is allowed.
		modeSwitcher.setPanels(savedPreviewPanel, editorWorkspace);
		editor.addClassName("ref-money-flow-diagram-view-editor");
		// The hidden anchor is used only as a download target. exportJson sets its href and opens
		// it, and router-ignore keeps the link from being handled as in-app navigation.
		jsonDownload.setRouterIgnore(true);
		jsonDownload.getElement().setAttribute("hidden", true);
		jsonMessage.getElement().setAttribute("role", "status");
		add(jsonDownload);
		add(pageHeader, modeSection, listPanel, jsonMessage,
				startPanel, examplePreviewPanel, exampleAreas, draftPanel,
				savedPreviewPanel, savedAreas, editorWorkspace);
		// Title and portfolio changes refresh the dirty badge. Station and connection edits do
		// this through replaceStation, replaceConnection and render.
		dependsOn(title, value -> refreshEditorActions());
		dependsOn(portfolio, value -> refreshEditorActions());
		// The view starts with an empty editor and shows the list and start panels, because no
		// diagram is loaded and neither the editor nor the draft is open.
		resetEditor();
		showCurrentPanel();
	}

	private void configureList() {
		// refreshList treats any pageIndex above 0 as a request to append the page that follows
		// the last listed diagram.
		moreButton.addClickListener(event -> {
			pageIndex++;
			refreshList();
		});
		listPanel.addClassName("money-flow-view__list");
		listItems.addClassName("money-flow-view__list-items");
		listItems.getElement().setAttribute("role", "list");
		listHelp.addClassName("money-flow-view__list-help");
		listMessage.getElement().setAttribute("role", "alert");
		emptyCreate.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		emptyCreate.addClickListener(event -> guardUnsaved(this::startPortfolioDraft));
		emptyState.add(emptyHeading, emptyList, emptyCreate);
		emptyState.addClassName("money-flow-view__empty-state");
		emptyState.addClassName("ref-money-flow-diagram-view-empty-state");
		emptyHeading.addClassName("ref-money-flow-diagram-view-empty-heading");
		listCount.addClassName("money-flow-view__list-count");
		listCount.bindText(Signal.computed(() -> {
			// Reading the locale makes the count follow language changes.
			UIContext.localeSignal().get();
			// The singular key is used only when the total is exactly 1. A total of 0 or 2 gets
			// the plural text.
			return i18n(listTotal.get() == 1L ? "list.count.one" : "list.count")
					.params(listTotal.get()).get();
		}));
		configureListTable();
		listPanel.add(listMessage, listHelp, listCount, emptyState,
				listCollection, moreButton);
	}

	/**
	 * Read-only grid with four columns. Clicking a row opens the diagram, and the open column has
	 * its own button.
	 */
	private void configureListTable() {
		WorkbenchReadOnlyTableSupport.configure(listTable);
		listTable.addClassNames("flow-entity-workbench-grid",
				"money-flow-view__table");
		listTable.setSelectionMode(Grid.SelectionMode.NONE);
		listTable.setAllRowsVisible(true);
		listTable.setPageSize(PAGE_SIZE);
		listTable.addColumn(item -> item.title())
				.setKey("name").setWidth("12rem").setFlexGrow(1).setAutoWidth(false);
		listTable.addColumn(item -> tableDate(item.modifiedDate()))
				.setKey("modified").setWidth("13rem").setFlexGrow(0).setAutoWidth(false);
		listTable.addColumn(item -> tableDate(item.createdDate()))
				.setKey("created").setWidth("13rem").setFlexGrow(0).setAutoWidth(false);
		Grid.Column<MoneyFlowDiagramService.Summary> openColumn =
				WorkbenchGridActions.configureOpenDetailsColumn(
						listTable.addComponentColumn(item -> WorkbenchGridActions.openDetails(
								i18n("list.open").get() + ": " + item.title(),
								() -> guardUnsaved(() -> open(item.id())))))
						.setKey("open");
		listTable.addItemClickListener(event -> {
			// Clicks in the open column are skipped here because its button already calls open.
			// Without this check, one click would open the diagram twice.
			if (event.getColumn() != openColumn) {
				guardUnsaved(() -> open(event.getItem().id()));
			}
		});
	}

	private String tableDate(LocalDateTime date) {
		// Rows without a date show a dash instead of a formatted value.
		return date == null ? "—" : FormatUtil.formatDateTime(date, getLocale());
	}

	/**
	 * Lazy data provider that passes the combo's filter text, offset and limit straight through to
	 * the portfolio search, sorted by name.
	 */
	private void configurePortfolioCombo(ComboBox<Portfolio> combo) {
		combo.setItemLabelGenerator(Portfolio::getLabel);
		combo.setItems(query -> findPortfolios(
				query.getFilter().orElse(""), query.getOffset(), query.getLimit()));
		combo.setWidthFull();
	}

	/**
	 * Loads the same portfolio pages as the link combo but maps each one to an id and label
	 * option. Any change to the selection clears an earlier error mark.
	 */
	private void configureDraftPortfolioCombo() {
		draftPortfolio.setItemLabelGenerator(MoneyFlowPortfolioOption::label);
		draftPortfolio.setItems(query -> findPortfolios(
				query.getFilter().orElse(""), query.getOffset(), query.getLimit())
				.map(portfolio -> new MoneyFlowPortfolioOption(
						portfolio.getId(), portfolio.getLabel())));
		draftPortfolio.setWidthFull();
		draftPortfolio.setClearButtonVisible(true);
		draftPortfolio.setAutoExpand(MultiSelectComboBox.AutoExpandMode.VERTICAL);
		dependsOn(draftPortfolio, value -> draftPortfolio.setInvalid(false));
	}

	private Stream<Portfolio> findPortfolios(String filter, int offset, int limit) {
		PortfolioSearch search = new PortfolioSearch();
		search.setFilter(filter);
		// OffsetPageRequest uses the combo's raw offset instead of a page number, so limits that
		// do not divide the offset still fetch the right rows.
		return portfolioService.findAllEntities(search,
				new OffsetPageRequest(offset, limit, Sort.by("name")));
	}

	private void configureStart() {
		startPanel.addClassName("money-flow-view__start");
		startHeading.addClassName("ref-money-flow-diagram-view-start-heading");
		blankButton.addClassName("money-flow-view__blank-button");
		exampleButton.addClassName("money-flow-view__example-button");
		blankButton.addClickListener(event -> guardUnsaved(this::startBlank));
		portfoliosButton.addClassName("flow-reference-create-action");
		portfoliosButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		portfoliosButton.addClickListener(event -> guardUnsaved(this::startPortfolioDraft));
		// Hiding the example list also clears the chosen example and rebuilds the choices and
		// preview, so the example preview panels disappear together with the list.
		exampleButton.addClickListener(event -> {
			exampleChoices.setVisible(!exampleChoices.isVisible());
			if (!exampleChoices.isVisible()) {
				selectedExample = null;
				renderExampleChoices();
				renderExamplePreview();
				showCurrentPanel();
			}
			exampleButton.getElement().setAttribute("aria-expanded",
					String.valueOf(exampleChoices.isVisible()));
			exampleButton.setText(i18n(exampleChoices.isVisible()
					? "start.example.hide" : "start.example").get());
		});
		for (Button action : List.of(blankButton, importJsonButton, exampleButton)) {
			action.addClassName("finance-workbench-quick-action");
		}
		// The upload component sits between the two buttons. importJsonButton was set as its
		// upload button in the constructor, so it appears here through jsonUpload.
		Div choices = new Div(blankButton, jsonUpload, exampleButton);
		choices.addClassName("money-flow-view__choices");
		exampleChoices.addClassName("money-flow-view__examples");
		exampleChoices.setVisible(false);
		exampleButton.getElement().setAttribute("aria-expanded", "false");
		startPanel.add(startHeading, startHelp, choices, exampleChoices);
	}

	private void configureDraft() {
		draftPanel.addClassName("money-flow-view__draft");
		previewButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		previewButton.addClickListener(event -> previewPortfolioDraft());
		// Cancel only closes the draft. showCurrentPanel then falls back to the list and start
		// panels, or to the saved preview if a diagram is still loaded.
		cancelDraftButton.addClickListener(event -> {
			draftOpen = false;
			showCurrentPanel();
		});
		Div actions = new Div(previewButton, cancelDraftButton);
		actions.addClassName("money-flow-view__choices");
		draftPanel.add(draftHeading, draftHelp, draftValidationSummary,
				draftPortfolio, actions);
	}

	private void configureExamplePreview() {
		examplePreviewPanel.addClassName("money-flow-view__example-preview");
		examplePreviewStatus.addClassName(
				"money-flow-view__example-preview-status");
		examplePreviewStatus.getElement().setAttribute("role", "status");
		examplePreviewGraph.addClassName(
				"money-flow-view__example-preview-graph");
		editExampleButton.addClassName("money-flow-view__edit-example");
		editExampleButton.addClickListener(event -> editSelectedExample());
		examplePreviewPanel.add(
				new MoneyFlowPanelHeading(examplePreviewStatus,
						examplePreviewHeading, editExampleButton),
				examplePreviewHelp,
				examplePreviewGraph);
	}

	private void configureSavedPreview() {
		savedPreviewPanel.addClassName("money-flow-view__preview-section");
		savedPreviewStatus.addClassName(
				"money-flow-view__example-preview-status");
		savedPreviewGraph.addClassName(
				"money-flow-view__example-preview-graph");
		// Closing a saved diagram resets the editor and returns focus to the create button, which
		// is visible again on the start page.
		closeSavedButton.addClickListener(event -> {
			showStart();
			portfoliosButton.focus();
		});
		savedPreviewPanel.add(
				new MoneyFlowPanelHeading(savedPreviewStatus,
						savedPreviewHeading),
				savedPreviewGraph);
	}

	private void configureEditor() {
		editor.addClassNames("money-flow-view__editor",
				"flow-reference-form");
		title.setMaxLength(120);
		title.setRequiredIndicatorVisible(true);
		saveButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		saveButton.addClickListener(event -> save());
		overviewButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		// From a saved diagram, the back button asks about unsaved changes and then shows the
		// start page. For unsaved content, closeEditor returns to the example preview or the start
		// page.
		overviewButton.addClickListener(event -> {
			if (diagramId != null) {
				guardUnsaved(this::showStart);
			} else {
				closeEditor();
			}
		});
		deleteButton.addThemeVariants(ButtonVariant.LUMO_ERROR);
		deleteButton.addClickListener(event -> confirmDelete());
		portfolioModeButton.addClickListener(event -> togglePortfolioForm());
		stationButton.addClickListener(event -> addStation());
		stationBottomButton.addClickListener(event -> addStation());
		linkPortfolioButton.addClickListener(event -> addPortfolioStation());
		cancelPortfolioButton.addClickListener(event -> closePortfolioForm());
		connectionButton.addClickListener(event -> addConnection(null));
		connectionBottomButton.addClickListener(event -> addConnection(null));
		cancelInputButton.addClickListener(event -> closeEditor());
		undoButton.addClickListener(event -> undoRemoval());
		// Shown after a version conflict. It reloads the stored diagram, which discards local
		// edits only after the unsaved-changes prompt.
		reloadButton.addClickListener(event -> guardUnsaved(() -> open(diagramId)));
		message.getElement().setAttribute("role", "status");
		message.addClassName("money-flow-view__message");
		stationButton.addClassName("money-flow-view__station-add");
		Div stationTopActions = new Div(portfolioModeButton, stationButton);
		stationTopActions.addClassName("money-flow-view__list-add-actions");
		Div stationHeading = new Div(
				new Div(stationSectionHeading, stationSectionHelp),
				stationTopActions);
		stationHeading.addClassName("money-flow-view__section-heading");
		portfolioForm.add(new HorizontalLayout(portfolio, linkPortfolioButton,
				cancelPortfolioButton));
		portfolioForm.addClassName("money-flow-view__portfolio-form");
		portfolioForm.setVisible(false);
		stationRows.addClassName("money-flow-view__editor-rows");
		connectionRows.addClassName("money-flow-view__editor-rows");
		Div connectionTopActions = new Div(connectionButton);
		connectionTopActions.addClassName("money-flow-view__list-add-actions");
		Div connectionHeading = new Div(
				new Div(connectionSectionHeading, connectionSectionHelp),
				connectionTopActions);
		connectionHeading.addClassName("money-flow-view__section-heading");
		Div titleActions = new Div(title);
		titleActions.addClassName("money-flow-view__title-actions");
		Div mainActions = new Div(cancelInputButton, saveButton);
		mainActions.addClassName("money-flow-view__main-actions");
		mainActions.addClassName("ref-money-flow-diagram-view-main-actions");
		cancelInputButton.addClassName("ref-money-flow-diagram-view-cancel-input-button");
		saveButton.addClassName("ref-money-flow-diagram-view-save-button");
		Div editorActions = new WorkbenchStickyActionBar(deleteButton, undoButton,
				reloadButton, mainActions);
		editorActions.addClassNames("money-flow-view__editor-actions",
				"entity-form-actions");
		stationBottomButton.addClassName("money-flow-view__add-bottom");
		connectionBottomButton.addClassName("money-flow-view__add-bottom");
		Div stationBottomActions = new Div(stationBottomButton);
		stationBottomActions.addClassName("money-flow-view__list-add-actions");
		Div connectionBottomActions = new Div(connectionBottomButton);
		connectionBottomActions.addClassName("money-flow-view__list-add-actions");
		editorPreviewPanel.addClassName("money-flow-view__preview-section");
		// A blank or whitespace-only title gives the generic preview heading. Otherwise the
		// heading is the preview status text followed by the stripped title.
		Signal<String> previewTitle = valueSignal(title);
		previewSectionHeading.bindText(Signal.computed(() -> {
			UIContext.localeSignal().get();
			String value = previewTitle.get().strip();
			return value.isEmpty() ? i18n("reference.preview.heading").get()
					: i18n("preview.status").get() + " " + value;
		}));
		editorPreviewPanel.add(previewSectionHeading, graph);
		requiredLegend.addClassName("money-flow-view__required-legend");
		editor.add(validationSummary, titleActions, message,
				stationHeading, portfolioForm, stationRows,
				stationBottomActions, connectionHeading, connectionRows, connectionBottomActions,
				editorActions);
	}

	@Override
	protected void onAttach(AttachEvent event) {
		super.onAttach(event);
		// Each attach reloads the list according to the current pageIndex.
		refreshList();
	}

	@Override
	protected void onBeforeLeave(BeforeLeaveEvent event) {
		// Navigation away is held back only while the editor has changes or a selected but unadded
		// portfolio. Discarding continues the postponed navigation, and keeping the edits leaves
		// it postponed.
		if (editorOpen && (isDirty() || hasPendingInput())) {
			BeforeLeaveEvent.ContinueNavigationAction navigation = event.postpone();
			new ConfirmDialog(i18n("unsaved.heading").get(),
					i18n("unsaved.message").get(),
					i18n("unsaved.discard").get(), i18n("unsaved.keep").get(),
					navigation::proceed)
					.open();
		}
	}

	@Override
	protected void translateView() {
		// Every localized text is set again, and the list, example choices, example preview and
		// editor rows are rebuilt, because those components copy their texts at creation time.
		translateJsonUpload();
		importJsonButton.setText(i18n("json.import").get());
		importJsonButton.setTooltipText(i18n("json.import.tooltip").get());
		importJsonButton.setAriaLabel(i18n("json.import").get());
		modeSwitcher.setLabels(i18n("reference.mode.diagram").get(),
				i18n("reference.mode.edit").get(), i18n("reference.mode.label").get());
		modeSection.setTitle(i18n("reference.mode.title").get());
		updatePageHeader();
		if (editorWorkspace != null) {
			editorWorkspace.setPreviewLinkText(i18n("reference.preview").get());
		}
		WorkbenchRequiredFieldsLegend.setText(requiredLegend,
				i18n("form.required-note.reference").prefix("global.").get());
		emptyHeading.setText(i18n("reference.empty.title").get());
		emptyCreate.setText(i18n("reference.create").get());
		moreButton.setText(i18n("more").get());
		listHelp.setText(i18n("list.help").get());
		emptyList.setText(i18n("reference.empty.copy").get());
		startHeading.setText(i18n("reference.options.title").get());
		startHelp.setText(i18n("reference.options.copy").get());
		portfoliosButton.setText(i18n("reference.create").get());
		portfoliosButton.setTooltipText(i18n("start.portfolios").get());
		portfoliosButton.setAriaLabel(i18n("reference.create").get());
		blankButton.setText(i18n("reference.blank").get());
		blankButton.setTooltipText(i18n("start.blank").get());
		exampleButton.setText(i18n(exampleChoices.isVisible()
				? "start.example.hide" : "start.example").get());
		renderExampleChoices();
		draftHeading.setText(i18n("draft.heading").get());
		draftHelp.setText(i18n("draft.help").get());
		draftPortfolio.setLabel(i18n("draft.portfolio").get());
		previewButton.setText(i18n("draft.preview").get());
		cancelDraftButton.setText(i18n("cancel").get());
		title.setLabel(i18n("title").get());
		saveButton.setText(i18n("button.save").prefix("global.").get());
		deleteButton.setText(i18n("delete").get());
		stationSectionHeading.setText(i18n("station.section").get());
		stationSectionHelp.setText(i18n("station.section.help").get());
		connectionSectionHeading.setText(i18n("connection.section").get());
		connectionSectionHelp.setText(i18n("connection.section.help").get());
		exampleHelp.setText(i18n("start.examples.help").get());
		examplePreviewHelp.setText(i18n("example.preview.help").get());
		editExampleButton.setText(i18n("start.examples.edit").get());
		editExampleButton.setAriaLabel(i18n("start.examples.edit").get());
		closeSavedButton.setText(i18n("saved.close").get());
		closeSavedButton.setAriaLabel(i18n("saved.close").get());
		portfolioModeButton.setText(i18n("station.linked").get());
		linkPortfolioButton.setText(i18n("station.portfolio.add").get());
		cancelPortfolioButton.setText(i18n("cancel").get());
		portfolio.setLabel(i18n("station.portfolio").get());
		undoButton.setText(i18n("undo").get());
		reloadButton.setText(i18n("reload").get());
		refreshEditorActions();
		renderList();
		renderExamplePreview();
		render();
	}

	@Override
	public String getHeaderText() {
		return i18n("heading").get();
	}

	@Override
	public String getI18nPrefix() {
		return I18N_PREFIX;
	}

	private void refreshList() {
		// Page 0 (or an empty list) uses an offset request. Later pages use keyset paging after
		// the last listed item. With 45 diagrams, the first call loads 20 and sets the total to
		// 45, and each More click appends the next 20 and then the last 5.
		Page<MoneyFlowDiagramService.Summary> page =
				pageIndex == 0 || listedDiagrams.isEmpty()
						? service.list(PageRequest.of(0, PAGE_SIZE))
						: service.listAfter(listedDiagrams.getLast(), PAGE_SIZE);
		// The total is taken only from the first page. Later pages only append rows.
		if (pageIndex == 0) {
			listedDiagrams.clear();
			listTotal.set(page.getTotalElements());
		}
		listedDiagrams.addAll(page.getContent());
		renderList();
		emptyState.setVisible(listedDiagrams.isEmpty());
		listCount.setVisible(!listedDiagrams.isEmpty());
		listCollection.setVisible(!listedDiagrams.isEmpty());
		listHelp.setVisible(!listedDiagrams.isEmpty());
		// More stays visible as long as the service reports a following page.
		moreButton.setVisible(page.hasNext());
	}

	private void renderList() {
		// Headers are set again here because translateView calls renderList after a locale change.
		WorkbenchReadOnlyTableSupport.setHeader(listTable.getColumnByKey("name"),
				i18n("list.column.name").get());
		WorkbenchReadOnlyTableSupport.setHeader(listTable.getColumnByKey("modified"),
				i18n("list.column.modified").get());
		WorkbenchReadOnlyTableSupport.setHeader(listTable.getColumnByKey("created"),
				i18n("list.column.created").get());
		listTable.setItems(List.copyOf(listedDiagrams));
		listItems.removeAll();
		// Each card is a native button with an aria label combining the open text and the title,
		// and it opens the diagram through the unsaved-changes guard, just like the grid row.
		for (MoneyFlowDiagramService.Summary item : listedDiagrams) {
			Span itemTitle = new Span(item.title());
			itemTitle.addClassName("money-flow-view__list-title");
			Span details = new Span(itemTitle);
			details.addClassName("money-flow-view__list-details");
			Span dates = new Span();
			dates.addClassName("money-flow-view__list-dates");
			if (item.modifiedDate() != null) {
				dates.add(listDate("list.modified", item.modifiedDate()));
			}
			if (item.createdDate() != null) {
				dates.add(listDate("list.created", item.createdDate()));
			}
			details.add(dates);
			Span openCue = new Span(VaadinIcon.ANGLE_RIGHT.create());
			openCue.getElement().setAttribute("aria-hidden", "true");
			openCue.addClassName("money-flow-view__list-open");
			Span cardContent = new Span(details, openCue);
			cardContent.addClassName("money-flow-view__list-card-content");
			NativeButton openButton = new NativeButton();
			openButton.add(cardContent);
			openButton.addClickListener(event -> guardUnsaved(() -> open(item.id())));
			openButton.addClassName("money-flow-view__list-card");
			openButton.setAriaLabel(i18n("list.open").get() + ": " + item.title());
			Div card = new Div(openButton);
			card.getElement().setAttribute("role", "listitem");
			listItems.add(card);
		}
	}

	private Span listDate(String key, LocalDateTime date) {
		Span value = new Span(i18n(key).get() + " " + FormatUtil.formatDateTime(date, getLocale()));
		value.addClassName("money-flow-view__list-date");
		return value;
	}

	private void showCurrentPanel() {
		// A diagram counts as viewed when one is loaded and neither the editor nor the draft is
		// open. That happens after open() and after a successful save.
		boolean viewingSaved = diagramId != null && !editorOpen && !draftOpen;
		updatePageHeader();
		modeSection.setVisible(diagramId != null && !draftOpen);
		modeSwitcher.showEditing(editorOpen);
		editorContext.setVisible(editorOpen);
		editorWorkspace.setVisible(editorOpen);
		// The list, the create button and the start panel are visible only when nothing else is
		// open. Example previews can appear below them because they depend only on
		// selectedExample.
		listPanel.setVisible(!editorOpen && !draftOpen && !viewingSaved);
		portfoliosButton.setVisible(!editorOpen && !draftOpen && !viewingSaved);
		dirtyStatus.setVisible(editorOpen);
		startPanel.setVisible(!editorOpen && !draftOpen && !viewingSaved);
		examplePreviewPanel.setVisible(
				selectedExample != null && !editorOpen && !draftOpen);
		exampleAreas.setVisible(
				selectedExample != null && !editorOpen && !draftOpen);
		draftPanel.setVisible(draftOpen);
		savedPreviewPanel.setVisible(viewingSaved);
		savedAreas.setVisible(viewingSaved && !stations.isEmpty());
		editor.setVisible(editorOpen);
		editorPreviewPanel.setVisible(editorOpen);
		// Area summaries are shown only for a non-empty document that passes validPreview,
		// matching what renderGraph adds.
		editorAreas.setVisible(editorOpen && validPreview() && !stations.isEmpty());
	}

	private void updatePageHeader() {
		// The null check lets this run before the constructor has assigned pageHeader.
		if (pageHeader == null) {
			return;
		}
		pageHeader.setText(i18n(editorOpen ? "editor.heading" : "heading").get(),
				i18n("reference.description").get());
		// The header action is the back button while editing, the close button while viewing a
		// saved diagram, and the create button in every other case.
		pageHeader.setAction(editorOpen ? overviewButton
				: diagramId != null && !draftOpen ? closeSavedButton : portfoliosButton);
		String back = i18n(diagramId != null ? "saved.close" : "reference.back").get();
		overviewButton.setText(back);
		overviewButton.setAriaLabel(back);
		overviewButton.setTooltipText(back);
		// While editing, the header supplement shows the required-field legend. Otherwise the
		// plain description is restored.
		if (editorOpen) {
			requiredLegend.addClassName("flow-reference-required-note");
			pageHeader.setSupplement(requiredLegend);
		} else {
			pageHeader.restoreDescription();
		}
	}

	private void requestMode(boolean editing) {
		// Mode switching is ignored when no diagram is saved or when the requested mode is already
		// active.
		if (diagramId == null || editing == editorOpen) {
			return;
		}
		// Entering edit mode only flips the flag and redraws, because the loaded diagram is
		// already in the working lists. Leaving edit mode goes through closeEditor, which reloads
		// the stored version after the guard.
		if (editing) {
			editorOpen = true;
			showCurrentPanel();
			render();
		} else {
			closeEditor();
		}
	}

	private void closeEditor() {
		// Picks where closing leads: back to the example when editing one, to a fresh load of the
		// saved diagram when one exists, and otherwise to the start page.
		MoneyFlowExampleCatalog.Example example = exampleMode ? selectedExample : null;
		Runnable close = example != null
				? () -> showExample(example)
				: diagramId != null ? () -> open(diagramId) : this::showStart;
		// An untouched example can be left without asking.
		if (example != null
				&& Objects.equals(example.title(), title.getValue())
				&& Objects.equals(example.document(), document())
				&& !hasPendingInput()) {
			close.run();
		} else {
			guardUnsaved(close);
		}
	}

	private void guardUnsaved(Runnable next) {
		guardUnsaved(next, () -> {
		});
	}

	private void guardUnsaved(Runnable next, Runnable onCancel) {
		// The confirmation appears only when the editor is open and has edits or a selected but
		// unadded portfolio. Discarding runs next, keeping runs onCancel, and in every other case
		// next runs immediately.
		if (editorOpen && (isDirty() || hasPendingInput())) {
			new ConfirmDialog(i18n("unsaved.heading").get(),
					i18n("unsaved.message").get(),
					i18n("unsaved.discard").get(), i18n("unsaved.keep").get(),
					next, onCancel)
					.open();
			return;
		}
		next.run();
	}

	private boolean hasPendingInput() {
		return hasPendingStationInput();
	}

	/**
	 * A portfolio picked in the link form but not yet added as a station counts as pending input.
	 */
	private boolean hasPendingStationInput() {
		return portfolio.getValue() != null;
	}

	private boolean isDirty() {
		// Compares the title text and the whole rebuilt document, exchange included. A document
		// loaded by open() is clean because its baseline also comes from document().
		return !Objects.equals(cleanTitle, title.getValue())
				|| !Objects.equals(cleanDocument, document());
	}

	private void startBlank() {
		// resetEditor clears diagramId, so a blank start always leads to creating a new diagram on
		// save.
		resetEditor();
		editorOpen = true;
		showCurrentPanel();
		render();
		title.focus();
	}

	private void showStart() {
		resetEditor();
		editorOpen = false;
		draftOpen = false;
		renderExampleChoices();
		renderExamplePreview();
		showCurrentPanel();
	}

	private void startPortfolioDraft() {
		// Leaves diagramId and the working lists untouched. Only previewPortfolioDraft resets the
		// editor, once the draft has been built.
		draftOpen = true;
		editorOpen = false;
		draftPortfolio.clear();
		draftPortfolio.setInvalid(false);
		draftValidationSummary.clear();
		showCurrentPanel();
		draftPortfolio.focus();
	}

	private void previewPortfolioDraft() {
		Set<MoneyFlowPortfolioOption> selectedPortfolios = draftPortfolio.getValue();
		// An empty selection is rejected before the selection limit is checked.
		if (selectedPortfolios.isEmpty()) {
			invalid(draftPortfolio, "draft.required");
			return;
		}
		if (selectedPortfolios.size() > MAX_STATIONS) {
			invalid(draftPortfolio, "station.limit");
			return;
		}
		try {
			// Ids are sent in case-insensitive label order, with the id as tie-breaker, so station
			// order does not depend on click order. For example, labels "beta" and "Alpha" arrive
			// as Alpha, then beta.
			MoneyFlowDocument draft = service.draftFromPortfolios(
					selectedPortfolios.stream()
							.sorted(Comparator.comparing(MoneyFlowPortfolioOption::label,
											String.CASE_INSENSITIVE_ORDER)
											.thenComparing(MoneyFlowPortfolioOption::id))
							.map(MoneyFlowPortfolioOption::id).toList());
			resetEditor();
			// The draft takes only the returned stations and has no baseline, so it shows as
			// unsaved and gets a new id on save.
			title.setValue(i18n("draft.title").get());
			stations.addAll(draft.stations());
			editorOpen = true;
			draftOpen = false;
			showCurrentPanel();
			message.setText(i18n("draft.ready").get());
			render();
		} catch (IllegalArgumentException exception) {
			invalid(draftPortfolio, "draft.unavailable");
		}
	}

	private void renderExampleChoices() {
		// The choices are rebuilt from the catalog on each call, so the pressed state and the
		// active card follow selectedExample and the current locale.
		exampleChoices.removeAll();
		Div heading = new Div(new H3(i18n("start.examples.heading").get()),
				exampleHelp);
		heading.addClassName("money-flow-view__examples-heading");
		Div cards = new Div();
		cards.addClassName("money-flow-view__example-grid");
		cards.getElement().setAttribute("role", "group");
		cards.getElement().setAttribute("aria-label",
				i18n("start.examples.heading").get());
		for (MoneyFlowExampleCatalog.Example example : MoneyFlowExampleCatalog.all()) {
			String label = i18n("start.examples." + example.key()).get();
			Button select = new Button(label, event ->
					guardUnsaved(() -> showExample(example)));
			select.addClassName("money-flow-view__example-choice");
			select.getElement().setAttribute("aria-pressed",
					example.equals(selectedExample));
			Paragraph description = new Paragraph(i18n(
					"start.examples." + example.key() + ".description").get());
			description.addClassName("money-flow-view__example-description");
			Span title = new Span(label);
			title.addClassName("money-flow-view__example-title");
			Svg icon = exampleIcon(example.iconPath());
			icon.addClassName("money-flow-view__example-icon");
			Div content = new Div(icon, title, description);
			content.addClassName("money-flow-view__example-content");
			// The card's edit button first shows the example, which sets selectedExample, and then
			// opens it in the editor. Both steps run behind one unsaved-changes prompt.
			Button edit = new Button(i18n("start.examples.edit").get(),
					VaadinIcon.PENCIL.create(), event ->
							guardUnsaved(() -> {
								showExample(example);
								editSelectedExample();
							}));
			edit.addClassName("money-flow-view__example-edit");
			edit.getElement().setAttribute("aria-label",
					i18n("start.examples.edit").get() + ": "
							+ i18n("start.examples." + example.key()).get());
			Div links = new Div(edit);
			links.addClassName("money-flow-view__example-links");
			Div card = new Div(select, content, links);
			card.addClassName("money-flow-view__example-card");
			if (example.equals(selectedExample)) {
				card.addClassName("money-flow-view__example-card--active");
			}
			cards.add(card);
		}
		exampleChoices.add(heading, cards);
	}

	/**
	 * Puts the catalog's path data into a fixed 24-by-24 stroked icon template that is hidden from
	 * assistive technology.
	 */
	private Svg exampleIcon(String path) {
		return new Svg(
				"<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\" fill=\"none\" "
						+ "stroke=\"currentColor\" stroke-width=\"1.75\" stroke-linecap=\"round\" "
						+ "stroke-linejoin=\"round\" aria-hidden=\"true\"><path d=\""
						+ path + "\"/></svg>");
	}

	private void showExample(MoneyFlowExampleCatalog.Example example) {
		// resetEditor clears selectedExample, so the example is set only after the reset.
		resetEditor();
		selectedExample = example;
		editorOpen = false;
		draftOpen = false;
		showCurrentPanel();
		renderExampleChoices();
		renderExamplePreview();
	}

	private void editSelectedExample() {
		if (selectedExample == null) {
			return;
		}
		// The example is saved in a local variable because resetEditor clears selectedExample.
		MoneyFlowExampleCatalog.Example example = selectedExample;
		resetEditor();
		exampleMode = true;
		selectedExample = example;
		// diagramId stays null and cleanTitle stays empty, so the example opens as unsaved and
		// saving it creates a new diagram.
		title.setValue(example.title());
		exchange.set(example.document().exchange());
		stations.addAll(example.document().stations());
		connections.addAll(example.document().connections());
		editorOpen = true;
		showCurrentPanel();
		render();
	}

	private void renderExamplePreview() {
		examplePreviewGraph.removeAll();
		exampleAreas.removeAll();
		if (selectedExample == null) {
			return;
		}
		examplePreviewStatus.setText(i18n("example.preview.status").get()
				+ " " + i18n("start.examples." + selectedExample.key()).get());
		examplePreviewHeading.setText(selectedExample.title());
		// The example preview graph gets no missing ids and no edit or connect callbacks, so
		// clicks on it cannot change the example.
		MoneyFlowGraph preview = new MoneyFlowGraph(
				selectedExample.document(), Set.of(), graphLabels(), null, null,
				graphPresentation(selectedExample.document()));
		preview.enableReferenceText(textOverviewTexts(selectedExample.document()));
		examplePreviewGraph.add(preview);
		exampleAreas.add(new MoneyFlowAreas(selectedExample.document(),
				graphPresentation(selectedExample.document()),
				i18n("graph.stations").get(), this::areaExplanation));
	}

	/**
	 * Builds a station that is not linked to a portfolio, with a random id and an empty
	 * description.
	 */
	private MoneyFlowDocument.Station freeStation(String label, String area, String symbol) {
		return new MoneyFlowDocument.Station(UUID.randomUUID().toString(), null,
				label, area, symbol, "");
	}

	/**
	 * Loads the diagram, replaces the whole editor state with it and records it as the clean
	 * baseline. It returns false on failure so save can tell whether the reload worked.
	 */
	private boolean open(Long id) {
		try {
			MoneyFlowDiagramService.Diagram diagram = service.load(id);
			listMessage.setText("");
			resetEditor();
			diagramId = diagram.id();
			version = diagram.version();
			title.setValue(diagram.title());
			exchange.set(diagram.document().exchange());
			stations.addAll(diagram.document().stations());
			connections.addAll(diagram.document().connections());
			missingStationIds = diagram.missingStationIds();
			cleanTitle = diagram.title();
			// Taking the baseline from document() means the loaded content compares equal in
			// isDirty until the user changes something.
			cleanDocument = document();
			editorOpen = false;
			draftOpen = false;
			showCurrentPanel();
			render();
			// Focus moves to the first mode tab, the diagram view, because the editor stays closed
			// after loading.
			modeSwitcher.getTabAt(0).focus();
			return true;
		} catch (EntityNotFoundException exception) {
			// A diagram deleted elsewhere is removed from the list, and the total goes down only
			// if a row was actually removed. The total never drops below zero.
			if (listedDiagrams.removeIf(item -> item.id().equals(id))) {
				listTotal.set(Math.max(0L, listTotal.peek() - 1));
			}
			renderList();
			emptyState.setVisible(listedDiagrams.isEmpty());
			listCount.setVisible(!listedDiagrams.isEmpty());
			listCollection.setVisible(!listedDiagrams.isEmpty());
			listHelp.setVisible(!listedDiagrams.isEmpty());
			listMessage.setText(i18n("list.load.missing").get());
			return false;
		} catch (RuntimeException exception) {
			// Access-denied errors are passed on by rethrowIfDenied. Other failures only show the
			// list load error.
			DemoAccess.rethrowIfDenied(exception);
			listMessage.setText(i18n("list.load.error").get());
			return false;
		}
	}

	/**
	 * Clears every piece of editor state, including the loaded id, the baseline, undo, messages
	 * and the validation marks. Callers set editorOpen and draftOpen themselves afterwards.
	 */
	private void resetEditor() {
		expandedEntries.set(Set.of());
		editorEntries.clear();
		exchange.set(null);
		exampleMode = false;
		selectedExample = null;
		diagramId = null;
		version = 0;
		title.clear();
		title.setInvalid(false);
		portfolio.clear();
		portfolio.setInvalid(false);
		stations.clear();
		connections.clear();
		missingStationIds = Set.of();
		cleanTitle = "";
		cleanDocument = MoneyFlowDocument.empty();
		undoDocument = null;
		undoMissingStationIds = Set.of();
		message.setText("");
		editorValidationRequested.set(false);
		validationSummary.clear();
		draftValidationSummary.clear();
		reloadButton.setVisible(false);
		closePortfolioForm();
	}

	/**
	 * Clears all earlier marks, checks the title, station names and connections, then either
	 * clears the summary or lists the invalid fields. If the only problem is having no stations,
	 * focus goes to the add-station button instead.
	 */
	private boolean validateEditor(boolean focusFirst) {
		title.setInvalid(false);
		stationNameFields.values().forEach(field -> field.setInvalid(false));
		connectionSourceFields.values().forEach(field -> field.setInvalid(false));
		connectionTargetFields.values().forEach(field -> field.setInvalid(false));
		List<Component> invalidFields = new ArrayList<>();
		List<String> problems = new ArrayList<>();
		if (title.getValue().isBlank()) {
			markInvalid(title, "title.required", invalidFields);
		}
		if (stations.isEmpty()) {
			problems.add(i18n("station.required").get());
		}
		for (MoneyFlowDocument.Station station : stations) {
			// Names are looked up by station id in stationNameFields. For linked stations the mark
			// lands on the area field, because their name field is read-only.
			if (station.label().isBlank()) {
				markInvalid(stationNameFields.get(station.id()), "station.name.required", invalidFields);
			}
		}
		Set<String> connectionPairs = new HashSet<>();
		for (MoneyFlowDocument.Connection connection : connections) {
			if (connection.sourceId() == null) {
				markInvalid(connectionSourceFields.get(connection.id()), "connection.source.required", invalidFields);
			}
			// A missing target and a self-loop share one message. The duplicate check runs only
			// when the target is valid.
			if (connection.targetId() == null
					|| Objects.equals(connection.sourceId(), connection.targetId())) {
				markInvalid(connectionTargetFields.get(connection.id()), "connection.target.invalid", invalidFields);
			} else if (!connectionPairs.add(connection.sourceId() + "\0"
					+ connection.targetId() + "\0" + connection.kind())) {
				markInvalid(connectionTargetFields.get(connection.id()), "connection.duplicate", invalidFields);
			}
		}
		if (invalidFields.isEmpty() && problems.isEmpty()) {
			validationSummary.clear();
			return true;
		}
		validationSummary.showFields(
				i18n("form.validation-summary.reference").prefix("global.").get(),
				invalidFields, problems, this::focusValidationField);
		if (focusFirst && !invalidFields.isEmpty()) {
			focusValidationField(invalidFields.getFirst());
		} else if (focusFirst) {
			stationButton.focus();
		}
		return false;
	}

	/**
	 * Does nothing until the first save attempt, so fields are not marked while a new diagram is
	 * still being filled in.
	 */
	private void refreshEditorValidation() {
		if (editorValidationRequested.peek()) {
			validateEditor(false);
		}
	}

	private void save() {
		validationSummary.clear();
		if (!editorOpen) {
			return;
		}
		// A portfolio picked but not yet added is added first. If that fails, the save stops with
		// the portfolio error shown.
		if (hasPendingStationInput() && !addPortfolioStation()) {
			return;
		}
		editorValidationRequested.set(true);
		if (!validateEditor(true)) {
			return;
		}
		// validPreview also rejects cases that validateEditor does not mark, such as duplicate
		// station ids or connections that point to a station which no longer exists.
		if (!validPreview()) {
			showError("validation");
			return;
		}
		try {
			// New diagrams send a null version. Updates send the loaded version so the service can
			// detect conflicting changes.
			MoneyFlowDiagramService.Diagram saved = service.save(
					diagramId, diagramId == null ? null : version,
					title.getValue(), document());
			diagramId = saved.id();
			version = saved.version();
			cleanTitle = saved.title();
			cleanDocument = saved.document();
			// Reloading switches to the saved preview with the stored content. open() resets the
			// editor, so the message is set only afterwards.
			if (!open(saved.id())) {
				showError("error");
				return;
			}
			// The list restarts from page 0 so the saved diagram appears with its new dates and
			// the total is refreshed.
			pageIndex = 0;
			refreshList();
			message.setText(i18n("saved").get());
			Notification notification = Notification.show(i18n("saved").get(),
					3000, Notification.Position.TOP_END);
			notification.addThemeVariants(NotificationVariant.LUMO_SUCCESS);
		} catch (ObjectOptimisticLockingFailureException exception) {
			showError("conflict");
			reloadButton.setVisible(true);
		} catch (IllegalArgumentException exception) {
			showError("validation");
		} catch (RuntimeException exception) {
			DemoAccess.rethrowIfDenied(exception);
			showError("error");
		}
	}

	private void confirmDelete() {
		if (diagramId == null) {
			return;
		}
		new ConfirmDialog(i18n("delete").get(), i18n("delete.confirm").get(),
				i18n("delete").get(), i18n("cancel").get(),
				() -> {
					try {
						// The loaded version is sent with the delete. After success the editor is
						// reset and the list reloads from the first page.
						service.delete(diagramId, version);
						resetEditor();
						editorOpen = false;
						showCurrentPanel();
						pageIndex = 0;
						refreshList();
					} catch (ObjectOptimisticLockingFailureException exception) {
						showError("conflict");
						reloadButton.setVisible(true);
					} catch (RuntimeException exception) {
						DemoAccess.rethrowIfDenied(exception);
						showError("error");
					}
				}).open();
	}

	private void togglePortfolioForm() {
		// Closing the form also clears the selected portfolio, which removes the pending input
		// state.
		if (portfolioForm.isVisible()) {
			closePortfolioForm();
			return;
		}
		portfolioForm.setVisible(true);
		portfolioModeButton.getElement().setAttribute("aria-expanded", "true");
		portfolio.focus();
	}

	private void closePortfolioForm() {
		portfolio.clear();
		portfolio.setInvalid(false);
		portfolioForm.setVisible(false);
		portfolioModeButton.getElement().setAttribute("aria-expanded", "false");
	}

	private void editStation(MoneyFlowDocument.Station station) {
		TextField field = stationNameFields.get(station.id());
		if (field != null) {
			// The entry is expanded before focusing, because a field inside a collapsed disclosure
			// cannot be seen.
			WorkbenchEditorDisclosure.reveal(field);
			field.focus();
		}
	}

	private void addStation() {
		// New stations start with a blank name, so editorEntry opens them as incomplete and the
		// name field gets focus.
		if (stations.size() >= MAX_STATIONS) {
			showError("station.limit");
			return;
		}
		String id = UUID.randomUUID().toString();
		clearUndo();
		stations.add(new MoneyFlowDocument.Station(id, null, ""));
		message.setText("");
		render();
		editStation(findStation(id));
	}

	private boolean addPortfolioStation() {
		Portfolio selected = portfolio.getValue();
		if (selected == null) {
			invalid(portfolio, "station.portfolio.required");
			return false;
		}
		if (stations.size() >= MAX_STATIONS) {
			showError("station.limit");
			return false;
		}
		// Each portfolio can be linked only once per diagram. Unlinked stations, whose portfolio
		// id is null, never match here.
		if (stations.stream().anyMatch(
				item -> selected.getId().equals(item.portfolioId()))) {
			invalid(portfolio, "station.portfolio.duplicate");
			return false;
		}
		String id = UUID.randomUUID().toString();
		clearUndo();
		stations.add(new MoneyFlowDocument.Station(id, selected.getId(), selected.getLabel()));
		closePortfolioForm();
		render();
		// The hint points to connections once there are at least two stations, and to adding
		// another station otherwise.
		if (stations.size() > 1) {
			message.setText(i18n("connection.next").get());
		} else {
			message.setText(i18n("station.next").get());
		}
		return true;
	}

	private void startConnectionFrom(MoneyFlowDocument.Station station) {
		if (station == null) {
			return;
		}
		addConnection(station.id());
	}

	private void addConnection(String sourceId) {
		// A connection needs two distinct stations, so with fewer than two the user is sent to add
		// a station first.
		if (stations.size() < 2) {
			message.setText(i18n("station.next").get());
			stationButton.focus();
			return;
		}
		if (connections.size() >= MAX_CONNECTIONS) {
			showError("connection.limit");
			return;
		}
		String id = UUID.randomUUID().toString();
		clearUndo();
		connections.add(new MoneyFlowDocument.Connection(id, sourceId, null));
		// Without a source, the user is asked to pick one and the source box gets focus. When
		// started from a station, the source is already set and the target box gets focus.
		message.setText(i18n(sourceId == null ? "connection.source.required"
				: "connection.next").get());
		render();
		ComboBox<MoneyFlowDocument.Station> field = sourceId == null
				? connectionSourceFields.get(id) : connectionTargetFields.get(id);
		if (field != null) {
			WorkbenchEditorDisclosure.reveal(field);
			field.focus();
		}
	}

	private void removeStation(MoneyFlowDocument.Station station) {
		// Counts the connections that touch the station. Only a station with connections asks for
		// confirmation before it and those connections are removed.
		long connected = connections.stream()
				.filter(item -> Objects.equals(item.sourceId(), station.id())
						|| Objects.equals(item.targetId(), station.id()))
				.count();
		Runnable removal = () -> {
			// The snapshot is taken before removal so undoRemoval can restore the station, its
			// connections and the missing-id set together.
			undoDocument = document();
			undoMissingStationIds = missingStationIds;
			stations.removeIf(item -> item.id().equals(station.id()));
			connections.removeIf(item -> Objects.equals(item.sourceId(), station.id())
					|| Objects.equals(item.targetId(), station.id()));
			render();
			message.setText(i18n("removed.undo").get());
		};
		if (connected == 0) {
			removal.run();
			return;
		}
		new ConfirmDialog(i18n("remove").get(), i18n("station.remove.confirm").get(),
				i18n("remove").get(), i18n("cancel").get(), removal).open();
	}

	/**
	 * Restores the lists, the exchange metadata and the missing ids from the snapshot, then drops
	 * it. Only the most recent removal can be undone.
	 */
	private void undoRemoval() {
		if (undoDocument == null) {
			return;
		}
		stations.clear();
		exchange.set(undoDocument.exchange());
		stations.addAll(undoDocument.stations());
		connections.clear();
		connections.addAll(undoDocument.connections());
		missingStationIds = undoMissingStationIds;
		undoDocument = null;
		undoMissingStationIds = Set.of();
		message.setText("");
		render();
	}

	private void clearUndo() {
		undoDocument = null;
		undoMissingStationIds = Set.of();
	}

	/**
	 * Builds an immutable snapshot at the current schema version. The list copies stay unaffected
	 * by later edits, which is what isDirty and the undo snapshot rely on.
	 */
	private MoneyFlowDocument document() {
		return new MoneyFlowDocument(MoneyFlowDocument.CURRENT_SCHEMA_VERSION,
				List.copyOf(stations), List.copyOf(connections), filteredExchange());
	}

	// Keeps exchange metadata only for stations that still exist.
	private MoneyFlowDocument.Exchange filteredExchange() {
		MoneyFlowDocument.Exchange metadata = exchange.peek();
		if (metadata == null) {
			return null;
		}
		Map<String, MoneyFlowDocument.StationReference> retained = new HashMap<>();
		stations.forEach(station -> {
			MoneyFlowDocument.StationReference reference = metadata.stations().get(station.id());
			if (reference != null) {
				retained.put(station.id(), reference);
			}
		});
		// For example, if the metadata has entries for stations s1 and s2 and s2 was removed, only
		// s1's entry is kept. The appearance is always carried over.
		return new MoneyFlowDocument.Exchange(metadata.appearance(), Map.copyOf(retained));
	}

	void importJson(byte[] bytes) {
		try {
			// The file is parsed and checked before the unsaved-changes prompt, so a bad file
			// never discards the current edits.
			MoneyFlowDiagramService.Diagram imported = service.prepareImport(bytes);
			guardUnsaved(() -> {
				// The imported diagram has no id, so it shows as a new, unsaved diagram and saving
				// it creates a new record.
				resetEditor();
				title.setValue(imported.title());
				exchange.set(imported.document().exchange());
				stations.addAll(imported.document().stations());
				connections.addAll(imported.document().connections());
				editorOpen = true;
				draftOpen = false;
				showCurrentPanel();
				render();
				jsonMessage.setText(i18n("json.imported").get());
			});
		} catch (FindiagramValidationException exception) {
			// Field validation errors name the offending field in the message. Other parse errors
			// only show the generic import error.
			jsonMessage.setText(i18n("json.invalid.field")
					.params(exception.field()).get());
		} catch (IllegalArgumentException exception) {
			showJsonError("json.import.error");
		}
	}

	private void translateJsonUpload() {
		// Every text of the upload widget is set from this view's keys, and translateView calls
		// this again after a locale change.
		jsonUpload.setI18n(new UploadI18N()
				.setAddFiles(new UploadI18N.AddFiles()
						.setOne(i18n("json.import").get())
						.setMany(i18n("json.import").get()))
				.setDropFiles(new UploadI18N.DropFiles()
						.setOne(i18n("json.upload.drop").get())
						.setMany(i18n("json.upload.drop").get()))
				.setFile(new UploadI18N.File()
						.setRemove(i18n("json.upload.remove").get())
						.setRetry(i18n("json.upload.retry").get())
						.setStart(i18n("json.upload.start").get()))
				.setError(new UploadI18N.Error()
						.setTooManyFiles(i18n("json.upload.one").get())
						.setFileIsTooBig(i18n("json.upload.size").get())
						.setIncorrectFileType(i18n("json.upload.type").get()))
				.setUploading(new UploadI18N.Uploading()
						.setStatus(new UploadI18N.Uploading.Status()
								.setConnecting(i18n("json.upload.connecting").get())
								.setStalled(i18n("json.upload.stalled").get())
								.setProcessing(i18n("json.upload.processing").get())
								.setHeld(i18n("json.upload.held").get()))
						.setRemainingTime(new UploadI18N.Uploading.RemainingTime()
								.setPrefix(i18n("json.upload.remaining").get())
								.setUnknown(i18n("json.upload.unknown").get()))
						.setError(new UploadI18N.Uploading.Error()
								.setServerUnavailable(i18n("json.upload.failed").get())
								.setUnexpectedServerError(i18n("json.upload.failed").get())
								.setForbidden(i18n("json.upload.failed").get())
								.setFileTooLarge(i18n("json.upload.size").get())))
				.setUnits(new UploadI18N.Units(List.of("B", "kB", "MB", "GB", "TB", "PB", "EB",
						"ZB", "YB"))));
	}

	private void showJsonError(String key) {
		jsonMessage.setText(i18n(key).get());
	}

	private void exportJson() {
		// Export is refused while a portfolio is selected but not added, so the file cannot miss a
		// station the user meant to include.
		if (hasPendingInput()) {
			showJsonError("json.pending");
			return;
		}
		try {
			String exportTitle;
			MoneyFlowDocument exportDocument;
			if (editorOpen) {
				exportTitle = title.getValue();
				exportDocument = document();
				// A clean, saved diagram is exported as stored in the service. Edited or new
				// content is exported as it stands in the editor.
				if (diagramId != null && !isDirty()) {
					MoneyFlowDiagramService.Diagram latest = service.load(diagramId);
					exportTitle = latest.title();
					exportDocument = latest.document();
				}
			} else if (diagramId != null) {
				MoneyFlowDiagramService.Diagram latest = service.load(diagramId);
				exportTitle = latest.title();
				exportDocument = latest.document();
			} else if (selectedExample != null) {
				exportTitle = selectedExample.title();
				exportDocument = selectedExample.document();
			} else {
				showJsonError("json.select");
				return;
			}
			byte[] json = service.exportJson(exportTitle, exportDocument,
					i18n("json.default.area").get());
			// Every character other than ASCII letters, digits, underscore and hyphen becomes an
			// underscore. For example, "Cash flow 2" becomes "Cash_flow_2.json".
			String filename = exportTitle.replaceAll("[^A-Za-z0-9_-]", "_") + ".json";
			// The bytes are computed once, before the handler is set, so the download serves that
			// exact content.
			jsonDownload.setHref(event -> {
				event.setFileName(filename);
				event.setContentType("application/json; charset=UTF-8");
				event.getOutputStream().write(json);
			});
			getUI().ifPresent(ui -> ui.getPage().open(jsonDownload.getHref()));
			jsonMessage.setText(i18n("json.export.info").get());
		} catch (FindiagramValidationException exception) {
			jsonMessage.setText(i18n("json.export.field")
					.params(exception.field()).get());
		} catch (EntityNotFoundException exception) {
			showJsonError("json.export.unavailable");
		} catch (IllegalArgumentException exception) {
			showJsonError("json.export.error");
		}
	}

	private void render() {
		// Drops disclosures and expanded flags for entries that no longer exist, then rebuilds
		// every row, so each row reflects the current lists.
		Set<String> activeIds = new HashSet<>();
		stations.forEach(station -> activeIds.add(station.id()));
		connections.forEach(connection -> activeIds.add(connection.id()));
		editorEntries.keySet().retainAll(activeIds);
		Set<String> expanded = new HashSet<>(expandedEntries.peek());
		expanded.retainAll(activeIds);
		expandedEntries.set(Set.copyOf(expanded));
		refreshEditorActions();
		renderGraph();
		stationRows.removeAll();
		stationNameFields.clear();
		for (int index = 0; index < stations.size(); index++) {
			stationRows.add(stationEditorRow(stations.get(index), index + 1));
		}
		renderConnectionRows();
		// The extra add buttons at the bottom of a section appear only once it holds four or more
		// entries.
		stationBottomButton.getParent().ifPresent(
				parent -> parent.setVisible(stations.size() >= 4));
		connectionBottomButton.getParent().ifPresent(
				parent -> parent.setVisible(connections.size() >= 4));
		stationButton.setText(i18n("station.add").get());
		stationBottomButton.setText(i18n("station.add").get());
		connectionButton.setText(i18n("connection.add").get());
		connectionBottomButton.setText(i18n("connection.add").get());
	}

	/**
	 * In saved view mode this fills the saved preview. Otherwise it fills the editor preview. An
	 * invalid document shows only the invalid-preview text, with no graph and no areas.
	 */
	private void renderGraph() {
		graph.removeAll();
		editorAreas.removeAll();
		savedPreviewGraph.removeAll();
		savedAreas.removeAll();
		editorAreas.setVisible(editorOpen && validPreview() && !stations.isEmpty());
		if (diagramId != null && !editorOpen) {
			MoneyFlowDocument savedDocument = document();
			savedPreviewStatus.setText(i18n("saved.status").get());
			savedPreviewHeading.setText(title.getValue());
			if (!validPreview()) {
				savedAreas.setVisible(false);
				savedPreviewGraph.add(new Paragraph(i18n("preview.invalid").get()));
				return;
			}
			savedAreas.setVisible(!stations.isEmpty());
			// The saved preview gets no edit or connect callbacks, so its graph stays read-only.
			savedPreviewGraph.add(new MoneyFlowGraph(savedDocument,
					missingStationIds, graphLabels(), null, null,
					graphPresentation(savedDocument), editorGraphState)
					.enableReferenceText(textOverviewTexts(savedDocument)));
			if (!stations.isEmpty()) {
				savedAreas.add(new MoneyFlowAreas(savedDocument,
						graphPresentation(savedDocument),
						i18n("graph.stations").get(), this::areaExplanation));
			}
			return;
		}
		if (!validPreview()) {
			graph.add(new Paragraph(i18n("preview.invalid").get()));
			return;
		}
		// The editor graph passes editStation and startConnectionFrom, so clicking a station
		// focuses its name and starting a connection adds a connection row from it.
		MoneyFlowGraph next = new MoneyFlowGraph(document(), missingStationIds,
				graphLabels(), this::editStation, this::startConnectionFrom,
				graphPresentation(document()), editorGraphState);
		next.enableReferenceText(textOverviewTexts(document()));
		graph.add(next);
		if (!stations.isEmpty()) {
			editorAreas.add(new MoneyFlowAreas(document(),
					graphPresentation(document()), i18n("graph.stations").get(),
					this::areaExplanation));
		}
	}

	private MoneyFlowTextOverview.Texts textOverviewTexts(MoneyFlowDocument document) {
		return new MoneyFlowTextOverview.Texts(
				i18n("reference.text.title").get(),
				i18n(document.stations().size() == 1
						? "reference.text.station.one" : "reference.text.stations")
						.params(document.stations().size()).get(),
				i18n(document.connections().size() == 1
						? "reference.text.connection.one" : "reference.text.connections")
						.params(document.connections().size()).get(),
				i18n("connection.source").get(), i18n("connection.target").get(),
				i18n("connection.kind").get(), i18n("station.area").get(),
				i18n("reference.text.connections.empty").get(),
				i18n("reference.text.station.unavailable").get());
	}

	private String areaExplanation(MoneyFlowAreas.Counts counts) {
		// A station group with both incoming and outgoing counts is "through", one with only
		// incoming is "target", one with only outgoing is "source", and otherwise it is
		// "isolated". For example, incoming 2 and outgoing 0 gives "target".
		String key = counts.incoming() > 0 && counts.outgoing() > 0
				? "through"
				: counts.incoming() > 0
						? "target"
						: counts.outgoing() > 0 ? "source" : "isolated";
		return i18n("reference.area." + key)
				.params(counts.stations()).get();
	}

	private MoneyFlowGraph.Presentation graphPresentation(MoneyFlowDocument document) {
		Map<String, String> explanations = new HashMap<>();
		// Area explanations are added only when the document matches a catalog example. Other
		// documents get an empty map.
		String exampleKey = MoneyFlowExampleCatalog.exampleKeyFor(document);
		if (exampleKey != null) {
			// Areas are numbered in order of first appearance. Stations with areas Bank, Bank,
			// Fund give the keys areas.<key>.0 for Bank and areas.<key>.1 for Fund.
			List<String> areas = document.stations().stream()
					.map(MoneyFlowDocument.Station::area).distinct().toList();
			for (int index = 0; index < areas.size(); index++) {
				explanations.put(areas.get(index),
						i18n("areas." + exampleKey + "." + index).get());
			}
		}
		return new MoneyFlowGraph.Presentation(
				i18n("graph.horizontal").get(), i18n("graph.vertical").get(),
				i18n("graph.enlarge").get(), i18n("graph.fit").get(),
				i18n("graph.fullscreen").get(), i18n("graph.details").get(),
				i18n("graph.areas").get(), i18n("graph.stationList").get(),
				(editorOpen || diagramId != null) ? title.getValue()
						: selectedExample == null ? "" : selectedExample.title(),
				i18n("graph.export.error").get(), Map.copyOf(explanations),
				i18n("graph.download").get(), i18n("json.export").get(),
				i18n("graph.download.svg").get(), i18n("graph.download.png").get(),
				this::exportJson);
	}

	private MoneyFlowGraph.Labels graphLabels() {
		return MoneyFlowGraphTexts.labels(key -> i18n(key).get());
	}

	/**
	 * Builds one station's editable row. Each field writes its changes back through
	 * replaceStation, which leaves the rows in place so typing keeps its focus.
	 */
	private Div stationEditorRow(MoneyFlowDocument.Station station, int number) {
		String id = station.id();
		boolean linked = station.portfolioId() != null;
		TextField name = new TextField(i18n("station.name").get());
		name.setMaxLength(MoneyFlowDocument.MAX_STATION_LABEL_LENGTH);
		name.setRequiredIndicatorVisible(true);
		name.setValue(station.label());
		// The name of a linked station is read-only. It can be edited only after unlinkStation.
		name.setReadOnly(linked);
		TextField area = new TextField(i18n("station.area").get());
		area.setMaxLength(120);
		area.setValue(station.area());
		TextField symbol = new TextField(i18n("station.symbol").get());
		symbol.setMaxLength(8);
		symbol.setValue(station.symbol());
		TextField description = new TextField(i18n("station.description").get());
		description.setMaxLength(160);
		description.setValue(station.description());
		// Linked stations take their name from the portfolio, so the area field gets focus instead.
		stationNameFields.put(id, linked ? area : name);
		Button connect = new Button(i18n("connection.from").get(), VaadinIcon.EXCHANGE.create(),
				event -> startConnectionFrom(findStation(id)));
		Button remove = new Button(i18n("remove").get(), VaadinIcon.TRASH.create(),
				event -> removeStation(station));
		Div actions = new Div(connect, remove);
		actions.addClassName("money-flow-view__row-actions");
		Span indexLabel = new Span(i18n("station.index").get() + " " + number);
		indexLabel.addClassName("money-flow-view__row-index");
		indexLabel.setVisible(false);
		Div row = new Div(indexLabel, name, area, symbol, description, actions);
		row.addClassNames("money-flow-view__editor-row",
					"money-flow-view__station-row");
		if (linked) {
			// Linked stations show whether their portfolio is reported as missing and offer an
			// unlink action.
			Paragraph status = new Paragraph(i18n(missingStationIds.contains(id)
					? "station.missing" : "station.linked.detail").get());
			status.addClassName("money-flow-view__row-status");
			Button unlink = new Button(i18n("station.unlink").get(), VaadinIcon.BAN.create(),
					event -> unlinkStation(id));
			actions.add(unlink);
			row.add(status);
		}
		dependsOn(name, value -> {
			if (!value.isBlank()) {
				name.setInvalid(false);
			}
			replaceStation(id, current -> new MoneyFlowDocument.Station(id, current.portfolioId(),
					value, current.area(), current.symbol(), current.description()));
		});
		dependsOn(area, value -> replaceStation(id, current ->
				new MoneyFlowDocument.Station(id, current.portfolioId(),
						current.label(), value, current.symbol(), current.description())));
		dependsOn(symbol, value -> replaceStation(id, current ->
				new MoneyFlowDocument.Station(id, current.portfolioId(),
						current.label(), current.area(), value, current.description())));
		dependsOn(description, value -> replaceStation(id, current ->
				new MoneyFlowDocument.Station(id, current.portfolioId(),
						current.label(), current.area(), current.symbol(), value)));
		// A blank station is titled by its position, for example "Station 3", and is opened as
		// incomplete.
		return editorEntry(id,
				station.label().isBlank() ? i18n("station.index").get() + " " + number : station.label(),
				station.area(), row, station.label().isBlank());
	}

	/**
	 * Replaces the station with the same id. If the result equals the current value, nothing
	 * happens, so setting the same value again clears no undo step and redraws nothing.
	 */
	private void replaceStation(String id, UnaryOperator<MoneyFlowDocument.Station> updater) {
		for (int index = 0; index < stations.size(); index++) {
			MoneyFlowDocument.Station current = stations.get(index);
			if (current.id().equals(id)) {
				MoneyFlowDocument.Station updated = updater.apply(current);
				if (!updated.equals(current)) {
					stations.set(index, updated);
					WorkbenchEditorDisclosure entry = editorEntries.get(id);
					if (entry != null) {
						entry.setSummary(updated.label().isBlank()
								? i18n("station.name.required").get() : updated.label(),
								updated.area());
					}
					clearUndo();
					// Connection rows are rebuilt because their station boxes and titles show
					// station labels. Station rows are left as they are, so the field being typed
					// in keeps its focus.
					renderGraph();
					renderConnectionRows();
					refreshEditorActions();
				}
				return;
			}
		}
	}

	private void unlinkStation(String id) {
		MoneyFlowDocument.Station station = findStation(id);
		if (station == null || station.portfolioId() == null) {
			return;
		}
		// The label is kept and only the portfolio link is cleared. The id also leaves
		// missingStationIds, so the row no longer shows as missing.
		replaceStation(id, current -> new MoneyFlowDocument.Station(id, null, current.label(),
				current.area(), current.symbol(), current.description()));
		Set<String> remaining = new HashSet<>(missingStationIds);
		remaining.remove(id);
		missingStationIds = Set.copyOf(remaining);
		render();
	}

	/**
	 * Rebuilds every connection row and then checks the form again if a save has already been
	 * attempted, because the rebuilt fields start without error marks.
	 */
	private void renderConnectionRows() {
		connectionBottomButton.getParent().ifPresent(
				parent -> parent.setVisible(connections.size() >= 4));
		connectionRows.removeAll();
		connectionSourceFields.clear();
		connectionTargetFields.clear();
		for (int index = 0; index < connections.size(); index++) {
			connectionRows.add(connectionEditorRow(connections.get(index), index + 1));
		}
		refreshEditorValidation();
	}

	private Div connectionEditorRow(MoneyFlowDocument.Connection connection, int number) {
		String id = connection.id();
		ComboBox<MoneyFlowDocument.Station> from = stationChoice("connection.source",
				connection.sourceId());
		ComboBox<MoneyFlowDocument.Station> to = stationChoice("connection.target",
				connection.targetId());
		connectionSourceFields.put(id, from);
		connectionTargetFields.put(id, to);
		ComboBox<MoneyFlowDocument.FlowKind> kind = new ComboBox<>(i18n("connection.kind").get());
		kind.setItems(MoneyFlowDocument.FlowKind.MONEY, MoneyFlowDocument.FlowKind.REPORTING);
		kind.setItemLabelGenerator(value -> i18n(value == MoneyFlowDocument.FlowKind.REPORTING
				? "connection.reporting" : "connection.money").get());
		kind.setValue(connection.kind());
		// Removing a connection asks for no confirmation but records an undo snapshot first.
		Button remove = new Button(i18n("remove").get(), VaadinIcon.TRASH.create(),
				event -> {
					undoDocument = document();
					undoMissingStationIds = missingStationIds;
					connections.removeIf(item -> item.id().equals(id));
					render();
					message.setText(i18n("removed.undo").get());
				});
		Span indexLabel = new Span(i18n("connection.index").get() + " " + number);
		indexLabel.addClassName("money-flow-view__row-index");
		indexLabel.setVisible(false);
		Div row = new Div(indexLabel, from, to, kind, remove);
		row.addClassNames("money-flow-view__editor-row",
					"money-flow-view__connection-row");
		dependsOn(from, value -> {
			if (value != null) {
				from.setInvalid(false);
			}
			replaceConnection(id, current -> new MoneyFlowDocument.Connection(id,
					value == null ? null : value.id(), current.targetId(), current.kind()));
		});
		dependsOn(to, value -> {
			if (value != null) {
				to.setInvalid(false);
			}
			replaceConnection(id, current -> new MoneyFlowDocument.Connection(id,
					current.sourceId(), value == null ? null : value.id(), current.kind()));
		});
		dependsOn(kind, value -> replaceConnection(id,
				current -> new MoneyFlowDocument.Connection(id, current.sourceId(),
						current.targetId(), value)));
		// A connection without both a source and a target is opened as incomplete.
		return editorEntry(id, connectionTitle(connection),
				connectionKind(connection), row,
				connection.sourceId() == null || connection.targetId() == null);
	}

	private String connectionTitle(MoneyFlowDocument.Connection connection) {
		// A missing station shows as the localized source or target placeholder. For example, a
		// connection from Bank with no target is titled "Bank → Target".
		MoneyFlowDocument.Station source = findStation(connection.sourceId());
		MoneyFlowDocument.Station target = findStation(connection.targetId());
		return (source == null ? i18n("connection.source").get() : source.label())
				+ " → " + (target == null ? i18n("connection.target").get() : target.label());
	}

	private String connectionKind(MoneyFlowDocument.Connection connection) {
		return i18n(connection.kind() == MoneyFlowDocument.FlowKind.REPORTING
				? "connection.reporting" : "connection.money").get();
	}

	// Incomplete entries are always opened and remembered as expanded.
	private WorkbenchEditorDisclosure editorEntry(String id, String heading,
								String context, Div body, boolean incomplete) {
		boolean opened = incomplete || expandedEntries.peek().contains(id);
		if (incomplete && !expandedEntries.peek().contains(id)) {
			Set<String> next = new HashSet<>(expandedEntries.peek());
			next.add(id);
			expandedEntries.set(Set.copyOf(next));
		}
		// The toggle listener writes each open or close into expandedEntries, so render restores
		// the same state after rebuilding.
		WorkbenchEditorDisclosure entry = new WorkbenchEditorDisclosure(heading,
				context, body, opened, value -> {
			Set<String> next = new HashSet<>(expandedEntries.peek());
			if (value) {
				next.add(id);
			} else {
				next.remove(id);
			}
			expandedEntries.set(Set.copyOf(next));
		});
		entry.useQuietContent();
		editorEntries.put(id, entry);
		return entry;
	}

	private ComboBox<MoneyFlowDocument.Station> stationChoice(String key, String selectedId) {
		ComboBox<MoneyFlowDocument.Station> choice = new ComboBox<>(i18n(key).get());
		choice.setItemLabelGenerator(MoneyFlowDocument.Station::label);
		// Options are sorted by label. An unknown or null selected id leaves the box empty,
		// because findStation returns null for it.
		choice.setItems(stations.stream().sorted(Comparator.comparing(MoneyFlowDocument.Station::label)).toList());
		choice.setValue(findStation(selectedId));
		return choice;
	}

	/**
	 * Same no-op rule as replaceStation. The connection rows are not rebuilt, so the edited box
	 * keeps its focus. Validation is refreshed here because no row rebuild triggers it.
	 */
	private void replaceConnection(String id,
								UnaryOperator<MoneyFlowDocument.Connection> updater) {
		for (int index = 0; index < connections.size(); index++) {
			MoneyFlowDocument.Connection current = connections.get(index);
			if (current.id().equals(id)) {
				MoneyFlowDocument.Connection updated = updater.apply(current);
				if (!updated.equals(current)) {
					connections.set(index, updated);
					WorkbenchEditorDisclosure entry = editorEntries.get(id);
					if (entry != null) {
						entry.setSummary(connectionTitle(updated), connectionKind(updated));
					}
					clearUndo();
					renderGraph();
					refreshEditorActions();
					refreshEditorValidation();
				}
				return;
			}
		}
	}

	/**
	 * Every station needs a non-blank label and a unique id. Every connection needs two different
	 * existing stations and a unique source, target and kind. For example, a connection whose
	 * source was removed makes the whole preview invalid.
	 */
	private boolean validPreview() {
		Set<String> ids = new HashSet<>();
		for (MoneyFlowDocument.Station station : stations) {
			if (station.label() == null || station.label().isBlank() || !ids.add(station.id())) {
				return false;
			}
		}
		// Connections are keyed by source, target and kind to find duplicates.
		Set<String> pairs = new HashSet<>();
		for (MoneyFlowDocument.Connection connection : connections) {
			if (!ids.contains(connection.sourceId()) || !ids.contains(connection.targetId())
					|| Objects.equals(connection.sourceId(), connection.targetId())
					|| !pairs.add(connection.sourceId() + "\0" + connection.targetId() + "\0"
							+ connection.kind())) {
				return false;
			}
		}
		return true;
	}

	private void refreshEditorActions() {
		// Sets which editor actions are visible and, while editing, the status badge.
		cancelInputButton.setText(i18n("button.cancel").prefix("global.").get());
		deleteButton.setVisible(diagramId != null);
		overviewButton.setVisible(editorOpen);
		undoButton.setVisible(undoDocument != null);
		if (editorOpen) {
			// The badge warns while there are changes, shows success for a saved diagram with no
			// changes, and otherwise shows the new-diagram status without a success theme.
			boolean changed = isDirty() || hasPendingInput();
			dirtyStatus.setText(i18n(changed ? "unsaved.status"
					: diagramId == null ? "new.status" : "saved.status").get());
			dirtyStatus.getElement().getThemeList().set("warning", changed);
			dirtyStatus.getElement().getThemeList().set("success", diagramId != null && !changed);
		}
	}

	private MoneyFlowDocument.Station findStation(String id) {
		// Returns null for an unknown or null id, because no station id equals null.
		return stations.stream().filter(station -> station.id().equals(id))
				.findFirst().orElse(null);
	}

	private void focusValidationField(Component field) {
		WorkbenchEditorDisclosure.reveal(field);
		if (field instanceof Focusable<?>) {
			((Focusable<?>) field).focus();
		}
	}

	/**
	 * Only fields that support validation are marked. A null field, for example one missing from
	 * the field maps, fails the instanceof check and is skipped.
	 */
	private void markInvalid(Component field, String key,
							List<Component> invalidFields) {
		if (field instanceof HasValidation validation) {
			WorkbenchEditorDisclosure.reveal(field);
			validation.setErrorMessage(i18n(key).get());
			validation.setInvalid(true);
			invalidFields.add(field);
		}
	}

	/**
	 * Errors on the single-select box go to the editor's validation summary, while the
	 * multi-select version below uses the draft summary.
	 */
	private void invalid(ComboBox<?> field, String key) {
		field.setErrorMessage(i18n(key).get());
		field.setInvalid(true);
		validationSummary.showFields(
				i18n("form.validation-summary.reference").prefix("global.").get(),
				List.of(field), ignored -> field.focus());
		field.focus();
	}

	private void invalid(MultiSelectComboBox<?> field, String key) {
		field.setErrorMessage(i18n(key).get());
		field.setInvalid(true);
		draftValidationSummary.showFields(
				i18n("form.validation-summary.reference").prefix("global.").get(),
				List.of(field), ignored -> field.focus());
		field.focus();
	}

	private void showError(String key) {
		message.setText(i18n(key).get());
	}

}
