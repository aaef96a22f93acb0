/*
 * Narrows the inherited menu to desktop use, active under the same profile and property conditions
 * as the other desktop replacements. Entries are filtered recursively: sub-entries are filtered
 * first, and each entry is kept only if its view class counts as a data route.
 */
package ch.horizon.app.desktop;

import ch.horizon.shell.navigation.MenuService;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.FeatureFlagService;
import ch.horizon.ui.navigation.MenuEntryDto;
import ch.horizon.ui.navigation.MenuType;

import com.vaadin.flow.server.auth.AccessAnnotationChecker;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Primary
@Profile("desktop")
@ConditionalOnProperty(name = "finavita.desktop.identity.enabled", havingValue = "true")
public class DesktopMenuService extends MenuService {

    public DesktopMenuService(ApplicationContext applicationContext, AccessAnnotationChecker accessChecker,
            AppIdentity appIdentity, FeatureFlagService featureFlagService) {
        super(applicationContext, accessChecker, appIdentity, featureFlagService);
    }

    @Override
    public List<MenuEntryDto> getAvailableMenuEntries(MenuType menuType) {
        // The returned list is unmodifiable.
        return super.getAvailableMenuEntries(menuType).stream().filter(this::isDesktopEntry).toList();
    }

    private boolean isDesktopEntry(MenuEntryDto entry) {
        // This modifies the entries returned by the parent service. A parent's own fate depends
        // only on its view class, so a parent without a view class is dropped even if it has
        // remaining sub-entries.
        entry.removeSubEntriesIf(subEntry -> !isDesktopEntry(subEntry));
        return entry.getViewClass() != null && DesktopRuntimeConfiguration.isDataRoute(entry.getViewClass());
    }
}
