/*
 * Assembles the signed-in overview from the main menu's visible views and the portfolio dashboard
 * summary. load first asks which main-menu views the user may see; if that fails it returns an
 * empty snapshot that only lists "access" as unavailable. Otherwise topics are the enum constants
 * whose target view is visible, and the wealth summary is fetched only when the portfolio summary
 * view is visible. Portfolio steps are derived from that summary only if the portfolio view is
 * visible too, and a wealth failure is logged and reported as the "wealth" area without stopping
 * the rest.
 */
package ch.horizon.ui.overview;

import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.portfolio.PortfolioSummaryDTO;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.ui.base.dashboard.DashboardAction;
import ch.horizon.ui.finance.view.portfolio.PortfolioSummaryView;
import ch.horizon.ui.finance.view.portfolio.PortfolioView;
import ch.horizon.ui.navigation.MenuType;
import ch.horizon.ui.navigation.MenuVisibilityService;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Loads personalized overview data from existing services.
 *
 * <p>Menu permissions determine visible topics. Missing wealth data stays absent and is reported
 * as an unavailable area.</p>
 */
@Service
public class FinavitaOverviewPresenter {
    private static final Logger LOG = LoggerFactory.getLogger(FinavitaOverviewPresenter.class);
    private static final String PREFIX = "finavita.overview.step.";

    private final PortfolioService portfolioService;
    private final MenuVisibilityService menuVisibilityService;

    public FinavitaOverviewPresenter(PortfolioService portfolioService, MenuVisibilityService menuVisibilityService) {
        this.portfolioService = portfolioService;
        this.menuVisibilityService = menuVisibilityService;
    }

    public FinavitaOverviewData load() {
        var unavailable = new ArrayList<String>();
        Set<Class<? extends Component>> visible;
        try {
            // A null result is turned into an exception so that null and thrown failures share the
            // one catch path below.
            var result = menuVisibilityService.getVisibleMenuViewClasses(MenuType.MAIN);
            if (result == null) {
                throw new IllegalStateException("Overview access unavailable");
            }
            // Set.copyOf throws on null elements, so a result containing null also ends in the
            // access-failure branch.
            visible = Set.copyOf(result);
        } catch (RuntimeException exception) {
            // Runs before logging, so an exception that rethrowIfDenied rethrows leaves load
            // without being logged here or turned into an unavailable area.
            DemoAccess.rethrowIfDenied(exception);
            logFailure("load_overview_access", exception);
            // Returns early with no topics, wealth or steps, since nothing can be shown without
            // knowing which views are visible.
            return new FinavitaOverviewData(Set.of(), null, List.of(), List.of("access"));
        }

        var topics = EnumSet.noneOf(FinavitaOverviewTopic.class);
        // Collecting into an EnumSet keeps topics in declaration order no matter how the visible
        // set is ordered.
        Arrays.stream(FinavitaOverviewTopic.values())
                .filter(topic -> visible.contains(topic.target()))
                .forEach(topics::add);

        var steps = new ArrayList<FinavitaOverviewStep>();
        PortfolioSummaryDTO wealth = null;
        if (visible.contains(PortfolioSummaryView.class)) {
            try {
                wealth = portfolioService.getDashboardSummary();
                if (wealth == null) {
                    throw new IllegalStateException("Overview wealth unavailable");
                }
                if (visible.contains(PortfolioView.class)) {
                    addWealthSteps(wealth, steps);
                }
            } catch (RuntimeException exception) {
                DemoAccess.rethrowIfDenied(exception);
                logFailure("load_overview_wealth", exception);
                unavailable.add("wealth");
            }
        }
        return new FinavitaOverviewData(topics, wealth, steps, unavailable);
    }

    private void addWealthSteps(PortfolioSummaryDTO summary, List<FinavitaOverviewStep> steps) {
        // With no portfolios, only a start step with count 0 is added and the other checks are
        // skipped, since counts of missing or stale values mean nothing yet.
        if (summary.getPortfolioCount() == 0) {
            steps.add(new FinavitaOverviewStep("start", 0,
                    DashboardAction.create(PREFIX + "start.action", VaadinIcon.PLUS, PortfolioView.class)));
            return;
        }
        if (summary.getMissingValueCount() > 0) {
            steps.add(portfolioStep("missing", summary.getMissingValueCount(), "MISSING_VALUE", VaadinIcon.PLUS));
        }
        if (summary.getStalePortfolioCount() > 0) {
            steps.add(portfolioStep("stale", summary.getStalePortfolioCount(), "STALE_VALUE", VaadinIcon.REFRESH));
        }
        // Either count triggers one allocation step whose count is 0, so the two are never added
        // up; for example 2 missing values, 0 stale and 1 allocation review give the steps missing
        // with count 2, then allocation with count 0.
        if (summary.getIncompleteAllocationCount() > 0 || summary.getAllocationReviewCount() > 0) {
            steps.add(portfolioStep("allocation", 0, "ALLOCATION", VaadinIcon.PIE_CHART));
        }
    }

    private FinavitaOverviewStep portfolioStep(String key, int count, String filter, VaadinIcon icon) {
        // The "task" parameter carries the filter name, for example "STALE_VALUE", and the label
        // key becomes "finavita.overview.step.stale.action".
        var action = new DashboardAction(PREFIX + key + ".action", icon, PortfolioView.class,
                Map.of("task", filter), null, true);
        return new FinavitaOverviewStep(key, count, action);
    }

    private void logFailure(String operation, RuntimeException exception) {
        // Both failure paths in load log the same event code and differ only in the operation
        // name, "load_overview_access" or "load_overview_wealth".
        StructuredLogEvent.issueCandidate(IssueCandidateEventCode.DASHBOARD_PROVIDER_FAILED)
                .with(StructuredLogField.PROVIDER_OPERATION, operation)
                .with(StructuredLogField.PROVIDER_TYPE, "FinavitaOverviewPresenter")
                .logError(LOG, "Overview data could not be loaded", exception);
    }
}
