/*
 * Builds the navigation menu from view classes annotated with MenuEntry. At startup, init scans
 * the application context once, turns each qualifying Component class into a MenuEntryDto and
 * keeps the results sorted in an unmodifiable cache; the cache is null until init has run. Each
 * call to getAvailableMenuEntries filters that cache by menu type, feature flags and route access,
 * copies the entries that remain and links them into a parent/child tree by title key. It then
 * removes parent entries that end up with no children. getVisibleMenuViewClasses flattens the same
 * tree into the set of view classes reachable from the menu.
 */
package ch.horizon.shell.navigation;

import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.FeatureFlagService;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.MenuEntryDto;
import ch.horizon.ui.navigation.MenuType;
import ch.horizon.ui.navigation.MenuVisibilityService;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.server.auth.AccessAnnotationChecker;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;

@Service
public class MenuService implements MenuVisibilityService {

    private static final Logger LOG = LoggerFactory.getLogger(MenuService.class);

    private final ApplicationContext applicationContext;
    private final AccessAnnotationChecker accessChecker;
    private final AppIdentity appIdentity;
    private final FeatureFlagService featureFlagService;
    /**
     * Written once by init and only read afterwards; children are attached to per-call copies, not
     * to these cached objects.
     */
    private List<MenuEntryDto> cachedMenuEntries;

    public MenuService(ApplicationContext applicationContext,
                       AccessAnnotationChecker accessChecker, AppIdentity appIdentity,
                       FeatureFlagService featureFlagService) {
        this.applicationContext = applicationContext;
        this.accessChecker = accessChecker;
        this.appIdentity = appIdentity;
        this.featureFlagService = featureFlagService;
    }

    @PostConstruct
    public void init() {
        // Bean names are turned into types through the BeanFactory without fetching the beans.
        // Only when the name array is null does the code fall back to getBeansWithAnnotation,
        // which returns bean instances whose runtime classes are used instead. Types that cannot
        // be determined come back null and are dropped.
        String[] menuBeanNames = applicationContext.getBeanNamesForAnnotation(MenuEntry.class);
        Stream<Class<?>> menuClasses = menuBeanNames == null
                ? applicationContext.getBeansWithAnnotation(MenuEntry.class).values().stream()
                        .map(Object::getClass)
                : Arrays.stream(menuBeanNames)
                        .map(((BeanFactory) applicationContext)::getType)
                        .filter(Objects::nonNull);

        this.cachedMenuEntries = menuClasses
                .map(ClassUtils::getUserClass)
                .filter(clazz -> Component.class.isAssignableFrom(clazz))
                .filter(clazz -> {
                    MenuEntry annotation = clazz.getAnnotation(MenuEntry.class);
                    if (annotation.titleKey() == null || annotation.titleKey().isBlank()) {
                        // Entries without a usable title key are logged and left out, because the
                        // title key is both the sort tie-breaker and the key that children use to
                        // name their parent.
                        StructuredLogEvent.operational("MENU_ENTRY_SKIPPED", "navigation")
                                .with(StructuredLogField.ENTITY_TYPE, clazz.getSimpleName())
                                .with(StructuredLogField.REASON, "blank_title_key")
                                .logWarn(LOG, "Menu entry skipped");
                        return false;
                    }
                    return true;
                })
                .map(clazz -> {
                    MenuEntry annotation = clazz.getAnnotation(MenuEntry.class);
                    return MenuEntryDto.builder()
                            .viewClass((Class<? extends Component>) clazz)
                            .icon(annotation.icon())
                            .titleKey(annotation.titleKey())
                            .order(annotation.order())
                            .featureKey(annotation.featureKey())
                            .featureKeys(List.of(annotation.featureKeys()))
                            .parentTitleKey(annotation.parentTitleKey())
                            .type(annotation.type())
                            .build();
                })
                .sorted(Comparator.comparingInt(MenuEntryDto::getOrder)
                        .thenComparing(MenuEntryDto::getTitleKey))
                .collect(Collectors.toUnmodifiableList());
        StructuredLogEvent.operational("MENU_CACHE_INITIALIZED", "navigation")
                .with(StructuredLogField.ENTRY_COUNT, cachedMenuEntries.size())
                .logInfo(LOG, "Menu cache initialized");
    }

    /**
     * Feature states are fetched anew on every call for the current app id, so a flag change takes
     * effect without rebuilding the cache.
     */
    public List<MenuEntryDto> getAvailableMenuEntries(MenuType type) {
        Map<String, Boolean> featureStates =
                featureFlagService.getAllFeatureStates(appIdentity.getAppId().getId());

        // Collected from every cached entry of this type before feature and access filtering, so a
        // parent is still known as a parent even when all of its children are filtered out. The
        // pruning step relies on this to drop it.
        Set<String> parentTitleKeys = cachedMenuEntries.stream()
                .filter(entry -> entry.getType() == type)
                .map(MenuEntryDto::getParentTitleKey)
                .filter(parentTitleKey -> parentTitleKey != null && !parentTitleKey.isBlank())
                .collect(Collectors.toSet());

        List<MenuEntryDto> filteredEntries = cachedMenuEntries.stream()
                .filter(entry -> entry.getType() == type)
                .filter(entry -> isFeatureEnabled(entry, featureStates))
                .filter(entry -> accessChecker.hasAccess(entry.getViewClass()))
                .map(entry -> new MenuEntryDto(entry))
                .collect(Collectors.toList());

        // Collectors.toMap throws IllegalStateException if two visible entries of this type share
        // a title key.
        Map<String, MenuEntryDto> entryMap = filteredEntries.stream()
                .collect(Collectors.toMap(MenuEntryDto::getTitleKey, e -> e));

        List<MenuEntryDto> rootEntries = new ArrayList<>();

        for (MenuEntryDto entry : filteredEntries) {
            String parentKey = entry.getParentTitleKey();
            if (parentKey != null && !parentKey.isBlank()) {
                if (entryMap.containsKey(parentKey)) {
                    MenuEntryDto parent = entryMap.get(parentKey);
                    // Walks up from the parent to see whether the chain reaches this entry's own
                    // title key, which would close a loop. With A under B and B under A, handling
                    // A starts at B's parent key "A", which matches, so A is added to the roots; B
                    // is handled the same way. An entry naming itself as parent matches at once.
                    if (isDescendant(entry, parent, entryMap)) {
                        StructuredLogEvent.operational("MENU_HIERARCHY_INVALID", "navigation")
                                .with(StructuredLogField.REASON, "cycle")
                                .logError(LOG, "Menu hierarchy invalid");
                        rootEntries.add(entry); // Fallback to root
                    } else {
                        parent.addSubEntry(entry);
                    }
                } else {
                    // A parent hidden by its feature flag or by route access also lands here, so
                    // its children appear at the top level.
                    StructuredLogEvent.operational("MENU_PARENT_UNAVAILABLE", "navigation")
                            .with(StructuredLogField.REASON, "missing_or_inaccessible")
                            .logWarn(LOG, "Menu parent unavailable");
                    rootEntries.add(entry); // Fallback to root, because parent is missing or not accessible
                }
            } else {
                rootEntries.add(entry);
            }
        }

        // Runs only after every link exists, so each parent is judged by its final set of
        // children.
        pruneEmptyParentEntries(rootEntries, parentTitleKeys);

        return rootEntries;
    }

    /**
     * Rebuilds the full tree through getAvailableMenuEntries, walks it depth first, skips null
     * view classes and returns an unmodifiable set.
     */
    public Set<Class<? extends Component>> getVisibleMenuViewClasses(MenuType type) {
        return getAvailableMenuEntries(type).stream()
                .flatMap(this::flattenMenuEntry)
                .map(MenuEntryDto::getViewClass)
                .filter(Objects::nonNull)
                .collect(Collectors.toUnmodifiableSet());
    }

    public FeatureFlagService getFeatureFlagService() {
        return featureFlagService;
    }

    /**
     * Yields the entry itself before its descendants, depth first.
     */
    private Stream<MenuEntryDto> flattenMenuEntry(MenuEntryDto entry) {
        return Stream.concat(
                Stream.of(entry),
                entry.getSubEntries().stream().flatMap(this::flattenMenuEntry));
    }

    /**
     * Walks up the parent chain starting at descendant. Returns true if the chain reaches
     * ancestor's titleKey. The walk stops at a key with no visible entry, when it returns to
     * descendant, or when it reaches a key it has already visited.
     */
    private boolean isDescendant(MenuEntryDto ancestor, MenuEntryDto descendant, Map<String, MenuEntryDto> map) {
        String currentParentKey = descendant.getParentTitleKey();
        Set<String> visitedKeys = new HashSet<>();
        while (currentParentKey != null && !currentParentKey.isBlank()
                && visitedKeys.add(currentParentKey)) {
            if (currentParentKey.equals(ancestor.getTitleKey())) {
                return true;
            }
            MenuEntryDto nextParent = map.get(currentParentKey);
            if (nextParent == null || nextParent == descendant) {
                break;
            }
            currentParentKey = nextParent.getParentTitleKey();
        }
        return false;
    }

    /**
     * Merges the single feature key with the key list, drops null or blank keys, then upper-cases
     * and deduplicates them. An entry with no keys is always enabled; otherwise at least one key
     * must map to true. A missing key counts as disabled, so a null state map hides every flagged
     * entry. Example: featureKey "reports" and featureKeys ["REPORTS", "export"] give [REPORTS,
     * EXPORT]; with REPORTS=false and EXPORT=true the entry is shown.
     */
    private boolean isFeatureEnabled(MenuEntryDto entry, Map<String, Boolean> featureStates) {
        List<String> configuredFeatureKeys = Stream.concat(
                        Stream.of(entry.getFeatureKey()),
                        entry.getFeatureKeys().stream())
                .filter(key -> key != null && !key.isBlank())
                .map(String::toUpperCase)
                .distinct()
                .toList();

        if (configuredFeatureKeys.isEmpty()) {
            return true;
        }

        Map<String, Boolean> states = featureStates == null ? Map.of() : featureStates;
        return configuredFeatureKeys.stream()
                .anyMatch(key -> states.getOrDefault(key, false));
    }

    /**
     * Prunes bottom-up, handling children before their parent. If Z is filtered out, Y (Z's
     * parent) is left empty and is removed from X; X, now empty too, is then removed from the
     * roots. Only keys that some entry names as its parent can be pruned, so plain leaf entries
     * are kept.
     */
    private void pruneEmptyParentEntries(List<MenuEntryDto> entries, Set<String> parentTitleKeys) {
        for (MenuEntryDto entry : entries) {
            pruneEmptyParentSubEntries(entry, parentTitleKeys);
        }

        entries.removeIf(entry -> isEmptyParentEntry(entry, parentTitleKeys));
    }

    private void pruneEmptyParentSubEntries(MenuEntryDto entry, Set<String> parentTitleKeys) {
        for (MenuEntryDto subEntry : entry.getSubEntries()) {
            pruneEmptyParentSubEntries(subEntry, parentTitleKeys);
        }

        // Removal runs after the recursive loop, so the sub-entry list is not changed while it is
        // being iterated.
        entry.removeSubEntriesIf(subEntry -> isEmptyParentEntry(subEntry, parentTitleKeys));
    }

    private boolean isEmptyParentEntry(MenuEntryDto entry, Set<String> parentTitleKeys) {
        return parentTitleKeys.contains(entry.getTitleKey()) && entry.getSubEntries().isEmpty();
    }
}
