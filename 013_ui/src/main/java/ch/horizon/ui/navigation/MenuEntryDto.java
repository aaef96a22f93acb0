/*
 * Holds one menu item's data, built directly, through Builder, or as a copy, and may get child
 * items after construction. Every field except the child list is final; featureKeys is always an
 * immutable list and never null, while the other fields are stored as given and may be null. The
 * child list can be changed only through addSubEntry and removeSubEntriesIf, because getSubEntries
 * hands out a read-only view.
 */
package ch.horizon.ui.navigation;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public class MenuEntryDto {

    private final Class<? extends Component> viewClass;
    private final VaadinIcon icon;
    private final String titleKey;
    private final int order;
    private final String featureKey;
    private final List<String> featureKeys;
    private final String parentTitleKey;
    private final MenuType type;
    /**
     * Children are not passed to any constructor; addSubEntry attaches them later and does not
     * check for duplicates or null.
     */
    private final List<MenuEntryDto> subEntries = new ArrayList<>();

    public MenuEntryDto(Class<? extends Component> viewClass, VaadinIcon icon, String titleKey, int order,
                        String featureKey, String parentTitleKey, MenuType type) {
        // Delegates with an empty key list, so entries built this way carry only the single
        // featureKey.
        this(viewClass, icon, titleKey, order, featureKey, List.of(), parentTitleKey, type);
    }

    public MenuEntryDto(Class<? extends Component> viewClass, VaadinIcon icon, String titleKey, int order,
                        String featureKey, List<String> featureKeys, String parentTitleKey, MenuType type) {
        this.viewClass = viewClass;
        this.icon = icon;
        this.titleKey = titleKey;
        this.order = order;
        this.featureKey = featureKey;
        // Null becomes an empty list and any other list is copied, so later changes to the
        // caller's list do not reach this entry; List.copyOf throws NullPointerException if the
        // list holds a null element.
        this.featureKeys = featureKeys == null ? List.of() : List.copyOf(featureKeys);
        this.parentTitleKey = parentTitleKey;
        this.type = type;
    }

    /**
     * Copies the scalar fields and shares the already immutable featureKeys list, but starts with
     * an empty child list: the sub-entries of other are not carried over.
     */
    public MenuEntryDto(MenuEntryDto other) {
        this.viewClass = other.viewClass;
        this.icon = other.icon;
        this.titleKey = other.titleKey;
        this.order = other.order;
        this.featureKey = other.featureKey;
        this.featureKeys = other.featureKeys;
        this.parentTitleKey = other.parentTitleKey;
        this.type = other.type;
    }

    public Class<? extends Component> getViewClass() {
        return viewClass;
    }

    public VaadinIcon getIcon() {
        return icon;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public int getOrder() {
        return order;
    }

    public String getFeatureKey() {
        return featureKey;
    }

    public List<String> getFeatureKeys() {
        return featureKeys;
    }

    public String getParentTitleKey() {
        return parentTitleKey;
    }

    public MenuType getType() {
        return type;
    }

    public List<MenuEntryDto> getSubEntries() {
        // Returns a live read-only view, so entries added later through addSubEntry also appear in
        // a list obtained earlier.
        return Collections.unmodifiableList(subEntries);
    }

    public void addSubEntry(MenuEntryDto entry) {
        subEntries.add(entry);
    }

    public void removeSubEntriesIf(Predicate<MenuEntryDto> predicate) {
        subEntries.removeIf(predicate);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private Class<? extends Component> viewClass;
        private VaadinIcon icon;
        private String titleKey;
        /**
         * Left unset, order stays 0, not the default of 100 that the MenuEntry annotation uses.
         */
        private int order;
        private String featureKey;
        private List<String> featureKeys = List.of();
        private String parentTitleKey;
        private MenuType type;

        public Builder viewClass(Class<? extends Component> viewClass) {
            this.viewClass = viewClass;
            return this;
        }

        public Builder icon(VaadinIcon icon) {
            this.icon = icon;
            return this;
        }

        public Builder titleKey(String titleKey) {
            this.titleKey = titleKey;
            return this;
        }

        public Builder order(int order) {
            this.order = order;
            return this;
        }

        public Builder featureKey(String featureKey) {
            this.featureKey = featureKey;
            return this;
        }

        public Builder featureKeys(List<String> featureKeys) {
            // Null is accepted here; the constructor turns it into an empty list when build is
            // called.
            this.featureKeys = featureKeys;
            return this;
        }

        public Builder parentTitleKey(String parentTitleKey) {
            this.parentTitleKey = parentTitleKey;
            return this;
        }

        public Builder type(MenuType type) {
            this.type = type;
            return this;
        }

        public MenuEntryDto build() {
            return new MenuEntryDto(viewClass, icon, titleKey, order, featureKey, featureKeys, parentTitleKey, type);
        }
    }

}
