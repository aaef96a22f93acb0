/*
 * Builds the overview page: a header, a group of topic buttons with a detail panel for the chosen
 * topic, and up to a few recommendation rows. State lives in two signals, selectedTopic and data.
 * Most components bind their text, visibility or attributes to these signals rather than being
 * updated by hand. Each navigation into the view runs reload, which fetches a snapshot from the
 * presenter, keeps the selection pointing at an available topic and activates the budget panel.
 * The stored topic preference is read once, on first attach, and a user choice made while it is
 * loading wins over it.
 */
package ch.horizon.ui.overview;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.ui.base.util.SignalEffectSupport;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.view.BaseView;
import ch.horizon.ui.base.workbench.WorkbenchPageHeader;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.base.workbench.WorkbenchTaskHint;
import ch.horizon.ui.finance.dashboard.BudgetDashboardProvider;
import ch.horizon.ui.finance.dashboard.BudgetOverviewPanel;
import ch.horizon.ui.finance.view.support.FinanceHeaderIllustration;
import ch.horizon.ui.finance.view.support.FinanceWorkbenchComponentFactory;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.NativeButton;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import jakarta.annotation.security.PermitAll;

import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each view instance its own signals, flags and panel, so no two views share
 * selection state.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Route(value = FinavitaOverviewView.ROUTE, layout = AdminLayout.class)
@PermitAll
@MenuEntry(
        icon = VaadinIcon.HOME,
        titleKey = "finavita.overview.menu",
        order = 5,
        featureKey = "DASHBOARD")
public class FinavitaOverviewView extends BaseView {

    public static final String ROUTE = "overview";

    private static final String PREFIX = "finavita.overview.";
    private static final String ILLUSTRATIONS = "horizon-theme/finflow/images/overview/";

    private final FinavitaOverviewPresenter presenter;
    private final FinavitaOverviewTopicPreferences preferences;
    /**
     * Starts on BUDGET; reload replaces it when the loaded snapshot does not offer BUDGET.
     */
    private final ValueSignal<FinavitaOverviewTopic> selectedTopic =
            new ValueSignal<>(FinavitaOverviewTopic.BUDGET);
    /**
     * Empty placeholder snapshot used until the first reload, so bindings evaluated earlier hide
     * the topic buttons and detail panel.
     */
    private final ValueSignal<FinavitaOverviewData> data =
            new ValueSignal<>(new FinavitaOverviewData(Set.of(), null, List.of(), List.of()));
    private final Div recommendationRows = new Div();
    private final WorkbenchSupportingSection recommendations =
            new WorkbenchSupportingSection(recommendationRows);
    /**
     * Ensures the preference is requested only once per instance, even if the view is detached and
     * attached again.
     */
    private boolean topicPreferenceRequested;
    /**
     * Counts user topic choices; a pending preference callback compares it with the value captured
     * when the read started.
     */
    private long topicSelectionVersion;
    private final BudgetOverviewPanel budgetPanel;

    public FinavitaOverviewView(
            final NavigationService navigationService,
            final FinavitaOverviewPresenter presenter,
            final FinavitaOverviewTopicPreferences preferences,
            final BudgetDashboardProvider budgets) {
        super(navigationService);
        this.presenter = presenter;
        this.preferences = preferences;
        this.budgetPanel = budgets.createPanel();
        // The budget panel shows only when BUDGET is both selected and present in the loaded
        // topics, so a stale selection cannot reveal it.
        this.budgetPanel.bindVisible(Signal.computed(() -> selectedTopic.get()
                == FinavitaOverviewTopic.BUDGET
                && data.get().topics().contains(FinavitaOverviewTopic.BUDGET)));
        addClassNames("flow-workbench", "flow-reference-workbench", "finavita-overview");
        setHeight(null);
        setPadding(false);
        setSpacing(false);

        final var dashboard = new Button(VaadinIcon.DASHBOARD.create());
        i18n("dashboard").bindText(dashboard);
        dashboard.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        dashboard.addClickListener(event -> navigationService.navigate("dashboard"));
        final var header = new WorkbenchPageHeader(dashboard, false);
        header.addClassName("finavita-overview-header");
        FinanceHeaderIllustration.addFromPath(
                header,
                ILLUSTRATIONS + "overview-header-94fb1f7a.webp",
                i18n("welcome.title"));

        final var choose = new H2();
        i18n("choose.title").bindText(choose);
        final var chooseCopy = new Paragraph();
        i18n("choose.copy").bindText(chooseCopy);
        final var choices = new Div();
        choices.addClassName("finavita-overview-topics");
        choices.getElement().setAttribute("role", "group");
        // Bound through localized so the group label follows locale changes like the visible
        // heading.
        choices.getElement().bindAttribute("aria-label", localized("choose.title"));
        for (final var topic : FinavitaOverviewTopic.values()) {
            choices.add(topicButton(topic));
        }
        final var noTopics = new Paragraph();
        i18n("topics.empty").bindText(noTopics);
        // Shown only when there are neither topics nor unavailable areas; if areas failed to load,
        // the retry rows explain the empty state instead.
        noTopics.bindVisible(data.map(snapshot -> snapshot.topics().isEmpty()
                && snapshot.unavailableAreas().isEmpty()));
        final var topicSection = new Div(choose, chooseCopy, choices, noTopics, topicDetail());
        topicSection.addClassName("finavita-overview-topic-section");

        recommendations.bindTitle(i18n("recommended.title"));
        recommendations.useTaskLayout();
        // The section and its note share one condition: at least one step or one unavailable area.
        recommendations.bindVisible(data.map(value ->
                !value.steps().isEmpty() || !value.unavailableAreas().isEmpty()));
        recommendations.addClassName("finavita-overview-recommendations");
        final var note = new Paragraph();
        i18n("recommended.note").bindText(note);
        note.addClassName("finavita-overview-note");
        note.bindVisible(data.map(value ->
                !value.steps().isEmpty() || !value.unavailableAreas().isEmpty()));

        final var content = new Div(header, topicSection, recommendations, note);
        content.addClassName("finavita-overview-content");
        add(content);
        // The locale is read only so that the callback depends on it; header texts and
        // recommendation rows are then rebuilt from the current locale and data.
        SignalEffectSupport.bindOnFirstAttach(this, () -> {
            UIContext.localeSignal().get();
            header.setText(
                    i18n("title").get(),
                    i18n("welcome.copy").get());
            renderRecommendations(data.get());
        });
    }

    @Override
    public void beforeEnter(final BeforeEnterEvent event) {
        super.beforeEnter(event);
        // Reloading on every navigation keeps topics and recommendations current when the user
        // returns to the route.
        reload();
    }

    @Override
    protected void onAttach(final AttachEvent event) {
        super.onAttach(event);
        if (topicPreferenceRequested) {
            return;
        }
        topicPreferenceRequested = true;
        final var requestedVersion = topicSelectionVersion;
        // The callback may arrive later, so the captured version is compared with
        // topicSelectionVersion before anything is applied.
        preferences.read(event.getUI(), value -> {
            // Skip the stored preference if the user picked a topic while it was loading
            if (!isAttached() || requestedVersion != topicSelectionVersion) {
                return;
            }
            // peek reads the snapshot without creating a dependency; a stored key that matches no
            // offered topic leaves the selection unchanged.
            data.peek().topics().stream()
                    .filter(topic -> topic.key().equals(value))
                    .findFirst()
                    .ifPresent(selectedTopic::set);
        });
    }

    private void chooseTopic(final FinavitaOverviewTopic topic) {
        // Clicks on topics missing from the current snapshot are ignored, so unavailable topics
        // are never selected or stored.
        if (!data.peek().topics().contains(topic)) {
            return;
        }
        // Incremented before setting the topic so that a preference read still in flight discards
        // its result.
        topicSelectionVersion++;
        selectedTopic.set(topic);
        preferences.store(UI.getCurrent(), topic.key());
    }

    private void reload() {
        final var snapshot = presenter.load();
        // If the current selection is no longer offered, the lowest topic in enum declaration
        // order is chosen; with no topics at all the selection stays as it was.
        if (!snapshot.topics().contains(selectedTopic.peek())) {
            snapshot.topics().stream()
                    .sorted()
                    .findFirst()
                    .ifPresent(selectedTopic::set);
        }
        data.set(snapshot);
        // The budget panel is activated only when the snapshot includes BUDGET.
        if (snapshot.topics().contains(FinavitaOverviewTopic.BUDGET)) {
            budgetPanel.activate();
        }
    }

    private NativeButton topicButton(final FinavitaOverviewTopic topic) {
        final var button = new NativeButton();
        button.addClassName("finavita-overview-topic");
        button.getElement().setAttribute("type", "button");
        button.getElement().setAttribute("data-topic", topic.key());
        // Points at the id given to the detail panel in topicDetail.
        button.getElement().setAttribute("aria-controls", "finavita-overview-topic-detail");

        final var icon = topic.icon().create();
        icon.getElement().setAttribute("aria-hidden", "true");
        final var title = new Span();
        i18n("topic." + topic.key() + ".choice").bindText(title);
        final var caption = new Span();
        i18n("topic." + topic.key() + ".caption").bindText(caption);
        button.add(icon, title, caption);

        button.bindVisible(data.map(value -> value.topics().contains(topic)));
        // Exactly one button reports "true", the one whose topic equals the selection.
        button.getElement().bindAttribute("aria-pressed",
                selectedTopic.map(selected -> Boolean.toString(selected == topic)));
        button.addClickListener(event -> chooseTopic(topic));
        return button;
    }

    private Div topicDetail() {
        final var image = new Image();
        image.getElement().bindAttribute("src",
                selectedTopic.map(FinavitaOverviewTopic::illustrationPath));
        image.getElement().bindAttribute("alt", topicText("alt"));
        image.addClassName("finavita-overview-topic-image");

        final var eyebrow = new Span();
        eyebrow.bindText(topicText("eyebrow"));
        eyebrow.addClassName("finavita-overview-eyebrow");
        final var title = new H2();
        title.bindText(topicText("title"));
        final var copy = new Paragraph();
        copy.bindText(topicText("copy"));

        // Created with empty text; the label is bound later so it changes with the selected topic.
        final var open = new FinanceWorkbenchComponentFactory().createNavigationButton(
                "",
                VaadinIcon.ARROW_RIGHT,
                () -> {
                    final var topic = selectedTopic.peek();
                    // Guards against acting on a selection that the latest snapshot no longer
                    // offers.
                    if (!data.peek().topics().contains(topic)) {
                        return;
                    }
                    // PREPARED opens the budget analysis in place when budget data is available,
                    // and otherwise navigates to the topic's target like every other topic.
                    if (topic == FinavitaOverviewTopic.PREPARED
                            && data.peek().topics().contains(FinavitaOverviewTopic.BUDGET)) {
                        budgetPanel.openAnalysis();
                    } else {
                        navigationService.navigate(topic.target());
                    }
                },
                true);
        open.bindText(topicText("action"));
        // Hidden for BUDGET because the embedded budget panel replaces the action button for that
        // topic.
        open.bindVisible(selectedTopic.map(topic -> topic != FinavitaOverviewTopic.BUDGET));
        final var copyArea = new Div(eyebrow, title, copy, open, budgetPanel);
        copyArea.addClassName("finavita-overview-topic-copy");
        // This id is referenced by aria-labelledby on the detail region.
        title.setId("finavita-overview-topic-title");

        final var detail = new Div(image, copyArea);
        detail.setId("finavita-overview-topic-detail");
        detail.getElement().setAttribute("role", "region");
        detail.getElement().setAttribute("aria-labelledby", "finavita-overview-topic-title");
        // A polite live region lets screen readers announce the new text after a topic switch.
        detail.getElement().setAttribute("aria-live", "polite");
        detail.addClassName("finavita-overview-topic-detail");
        detail.bindVisible(data.map(snapshot -> !snapshot.topics().isEmpty()));
        return detail;
    }

    private void renderRecommendations(final FinavitaOverviewData data) {
        // Cleared first because the callback can run again, and rows would otherwise accumulate.
        recommendationRows.removeAll();
        // At most three rows in total; unavailable areas take precedence over steps
        final var visibleSteps = data.steps().stream()
                .limit(Math.max(0, 3 - data.unavailableAreas().size()))
                .toList();
        // Example: with one unavailable area and five steps the limit is max(0, 3 - 1) = 2, giving
        // two step rows and one retry row; with four areas the limit is 0 and only the four retry
        // rows appear.
        for (final var step : visibleSteps) {
            final var hint = new WorkbenchTaskHint(() -> openStep(step));
            hint.setReferenceIcon(step.action().icon());
            hint.setTask(
                    i18n("step." + step.key() + ".title").get(),
                    i18n("step." + step.key() + ".copy").params(step.count()).get(),
                    i18n("step." + step.key() + ".action").get());
            recommendationRows.add(hint);
        }
        for (final var area : data.unavailableAreas()) {
            // Retrying reruns reload, which sets data again and so triggers a fresh render of
            // these rows.
            final var unavailable = new WorkbenchTaskHint(this::reload);
            unavailable.setReferenceIcon(VaadinIcon.REFRESH);
            unavailable.setTask(
                    i18n("unavailable." + area).get(),
                    i18n("retry").get());
            recommendationRows.add(unavailable);
        }
    }

    private void openStep(final FinavitaOverviewStep step) {
        final var action = step.action();
        // The action's target view and query parameters decide where the user lands;
        // QueryParameters.simple takes single values per name.
        UI.getCurrent().navigate(action.targetView(), QueryParameters.simple(action.queryParameters()));
    }

    private Signal<String> topicText(final String suffix) {
        // Produces keys such as "topic.<key>.title", resolved against whichever topic is selected
        // when the signal is computed.
        return localized(topic -> "topic." + topic.key() + "." + suffix);
    }

    private Signal<String> localized(final String key) {
        // The key is constant, but the result is still recomputed when the locale changes.
        return localized(topic -> key);
    }

    private Signal<String> localized(
            final Function<FinavitaOverviewTopic, String> key) {
        return Signal.computed(() -> {
            // Read only to make the computed signal depend on the locale as well as on the
            // selected topic.
            UIContext.localeSignal().get();
            return i18n(key.apply(selectedTopic.get())).get();
        });
    }

    /**
     * Returns the prefix of the message keys this view uses.
     */
    public String getI18nPrefix() {
        return PREFIX;
    }

    /**
     * Resolves the localized page title at the moment it is called.
     */
    public String getHeaderText() {
        return i18n("title").get();
    }
}
