/*
 * Renders the dashboard page and, when the inherited layout has built a page header, fits that
 * header with a button that leads to the overview, a header illustration and translated title and
 * copy. The constructor looks for the header among the children added by the superclass
 * constructor and keeps it in a field. translateView then reuses that field to refresh the header
 * text whenever the view is translated.
 */
package ch.horizon.ui.dashboard;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.shell.view.DashboardView;
import ch.horizon.ui.base.dashboard.DashboardStatProvider;
import ch.horizon.ui.base.workbench.WorkbenchPageHeader;
import ch.horizon.ui.finance.view.support.FinanceHeaderIllustration;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.FeatureFlagService;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.MenuVisibilityService;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.overview.FinavitaOverviewView;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Finavita dashboard page with a shortcut to the overview.
 */
@Component
@Scope("prototype")
@Route(value = "dashboard", layout = AdminLayout.class)
@PermitAll
@MenuEntry(
        icon = VaadinIcon.DASHBOARD,
        titleKey = "finavita.dashboard.menu",
        order = 10,
        featureKey = "DASHBOARD"
)
public class FinflowDashboardView extends DashboardView {

    /**
     * Stays null when the superclass built no WorkbenchPageHeader child, so every later use has to
     * check for null first.
     */
    private WorkbenchPageHeader financeHeader;

    public String getHeaderText() {
        return i18n("finavita.title").get();
    }

    @Override
    protected void translateView() {
        super.translateView();
        // Without a header there is nothing to retranslate, so only the inherited translation
        // runs.
        if (financeHeader != null) {
            financeHeader.setText(getHeaderText(), i18n("finavita.copy").get());
        }
    }

    protected boolean useOverviewLayout() {
        return true;
    }

    public FinflowDashboardView(
            NavigationService navigationService,
            ObjectProvider<DashboardStatProvider> statProviders,
            AppIdentity appIdentity,
            FeatureFlagService featureFlagService,
            MenuVisibilityService menuVisibilityService
    ) {
        super(
                navigationService,
                statProviders,
                appIdentity,
                featureFlagService,
                menuVisibilityService
        );
        // Looks only at direct children and takes the first header found; if there is none, no
        // overview button or illustration is added.
        getChildren()
                .filter(WorkbenchPageHeader.class::isInstance)
                .map(WorkbenchPageHeader.class::cast)
                .findFirst()
                .ifPresent(header -> {
                    financeHeader = header;
                    // Its label is bound through i18n rather than set once, so it can follow
                    // locale changes.
                    Button overview = new Button(VaadinIcon.HOME.create());
                    i18n("finavita.overview").bindText(overview);
                    overview.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
                    // The listener captures the constructor's navigationService argument, so it
                    // does not depend on any field of the superclass.
                    overview.addClickListener(event -> navigationService.navigate(FinavitaOverviewView.class));
                    header.setAction(overview);
                    // The "dashboard" key and the introduction text are passed to the shared
                    // finance illustration helper, which attaches them to the same header.
                    FinanceHeaderIllustration.addTo(header, "dashboard", i18n("hero.introduction"));
                });
    }
}
