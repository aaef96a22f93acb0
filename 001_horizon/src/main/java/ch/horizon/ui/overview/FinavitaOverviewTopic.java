/*
 * Lists the five overview topics, each with a translation key, an icon, an illustration file and
 * the view it opens. The presenter keeps a topic only when its target view is visible in the main
 * menu. FREEDOM and FUTURE point to the same view, so they are always shown or hidden together.
 */
package ch.horizon.ui.overview;

import ch.horizon.ui.finance.view.budget.BudgetAnalysisView;
import ch.horizon.ui.finance.view.budget.BudgetView;
import ch.horizon.ui.finance.view.portfolio.PortfolioSummaryView;
import ch.horizon.ui.finance.view.projection.SimpleRetirementProjectionView;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.icon.VaadinIcon;

/**
 * The five overview topics with their destination within the domain-specific menu.
 */
public enum FinavitaOverviewTopic {
    BUDGET("budget", VaadinIcon.CALC, "header-budget.webp",
            BudgetView.class),
    CLARITY("clarity", VaadinIcon.EYE, "overview-clarity-6e98df83.webp",
            PortfolioSummaryView.class),
    PREPARED("prepared", VaadinIcon.CALENDAR, "overview-prepared.webp",
            BudgetAnalysisView.class),
    FREEDOM("freedom", VaadinIcon.SUN_O, "overview-freedom.webp",
            SimpleRetirementProjectionView.class),
    /**
     * Shares its target with FREEDOM, so menu permissions cannot separate these two topics.
     */
    FUTURE("future", VaadinIcon.TRENDING_UP, "overview-future.webp",
            SimpleRetirementProjectionView.class);

    private final String key;
    private final VaadinIcon icon;
    private final String illustration;
    private final Class<? extends Component> target;

    FinavitaOverviewTopic(String key, VaadinIcon icon, String illustration,
                          Class<? extends Component> target) {
        this.key = key;
        this.icon = icon;
        this.illustration = illustration;
        this.target = target;
    }

    public String key() {
        return key;
    }

    public VaadinIcon icon() {
        return icon;
    }

    public String illustration() {
        return illustration;
    }

    /**
     * BUDGET's image is resolved under the finance image folder and every other topic's under the
     * overview folder, so PREPARED gives
     * "horizon-theme/finflow/images/overview/overview-prepared.webp".
     */
    public String illustrationPath() {
        return this == BUDGET
                ? "horizon-theme/finance/images/" + illustration
                : "horizon-theme/finflow/images/overview/" + illustration;
    }

    public Class<? extends Component> target() {
        return target;
    }

}
