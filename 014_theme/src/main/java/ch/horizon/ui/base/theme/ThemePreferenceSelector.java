/*
 * Builds a horizontal control for choosing one of four theme preferences, either as inline
 * radio-style buttons or as a trigger button that opens a popover radio group. Choosing a
 * preference writes it to ThemeContext's shared state and never changes the widgets directly while
 * the selector is attached; signal bindings push the shared value back into aria-checked, the
 * selected classes, the trigger icons, the menu text and the radio group. Before the first attach,
 * updateSelectionState applies the value directly. All texts use i18n keys under one fixed prefix
 * and are refreshed by an effect that re-runs on locale changes. Each attach calls
 * ThemeContext.bootstrapThemePreference, and the control stays pending, inert and busy until
 * ThemeContext's hydrated signal turns true.
 */
package ch.horizon.ui.base.theme;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.popover.Popover;
import com.vaadin.flow.component.popover.PopoverPosition;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.dom.DomEventListener;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;
import com.vaadin.flow.signals.function.SignalComputation;
import com.vaadin.flow.signals.function.SignalMapper;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Renders and synchronizes the visual controls for choosing between system, light, dark, and Jarvis themes.
 */
public class ThemePreferenceSelector extends HorizontalLayout {

    /**
     * Visual presentation used by the theme preference selector.
     */
    public enum Presentation {
        /**
         * Only this presentation fills the buttons map; the compact fields stay null.
         */
        SEGMENTED,
        /**
         * Icon-only trigger (LUMO_ICON variant) whose popover opens at BOTTOM_END.
         */
        COMPACT,
        /**
         * Trigger with the current icon as prefix plus a text such as "label: preference label";
         * its popover opens at TOP_START.
         */
        MENU
    }

    /**
     * Unmodifiable icon lookup; every icon creation in this class relies on the preference having
     * an entry here.
     */
    private static final Map<ThemePreference, VaadinIcon> PREFERENCE_ICONS = createPreferenceIcons();
    /**
     * Item order of the compact radio group; the segmented constructor adds its buttons in the
     * same order explicitly.
     */
    private static final List<ThemePreference> PREFERENCE_ORDER = List.of(ThemePreference.SYSTEM, ThemePreference
            .LIGHT, ThemePreference.DARK, ThemePreference.JARVIS);

    /**
     * Fixed at construction; it decides which of the fields below get populated.
     */
    private final Presentation presentation;
    /**
     * Filled only for SEGMENTED, so the forEach loops over it do nothing in the compact
     * presentations.
     */
    private final Map<ThemePreference, Button> buttons = new EnumMap<>(ThemePreference.class);
    /**
     * Filled only for COMPACT and MENU, with one icon per ThemePreference value, all inside one
     * container; visibility shows just the selected one.
     */
    private final Map<ThemePreference, Icon> compactTriggerIcons = new EnumMap<>(ThemePreference.class);
    /**
     * Null for SEGMENTED; refreshTranslations tests it to detect the compact presentations.
     */
    private Button compactTrigger;
    private Popover compactPopover;
    /**
     * Null for SEGMENTED, which is why updateSelectionState and configurePreferenceBindings check
     * it.
     */
    private RadioButtonGroup<ThemePreference> compactOptions;
    /**
     * Set on first attach so repeated attaches don't stack duplicate bindings; refreshTranslations
     * also reads it, because once bound the MENU trigger text comes from a computed signal.
     */
    private boolean preferenceBindingsInitialized;
    /**
     * Makes sure the locale effect is registered only once for this component.
     */
    private boolean localeBindingInitialized;

    /**
     * Creates a selector with the segmented presentation.
     */
    public ThemePreferenceSelector() {
        this(Presentation.SEGMENTED);
    }

    /**
     * Creates a selector with the requested {@link Presentation}.
     * <ul>
     *     <li>{@link Presentation#SEGMENTED} shows an inline radio group with four buttons (system, light, dark,
     *     Jarvis).</li>
     *     <li>{@link Presentation#COMPACT} shows a single icon button next to a popover menu with the same radio
     *     group options. Render this variant in placements where space is limited.</li>
     *     <li>{@link Presentation#MENU} shows the dropdown-like compact trigger with the same radio-group popover
     *     options.</li>
     * </ul>
     *
     * @param presentation selector presentation
     */
    public ThemePreferenceSelector(Presentation presentation) {
        // A null presentation fails right away instead of on a later comparison.
        this.presentation = Objects.requireNonNull(presentation);
        addClassName("theme-preference-selector");
        setPadding(false);
        setSpacing(false);
        setAlignItems(FlexComponent.Alignment.CENTER);

        // COMPACT and MENU share the popover setup, and configureCompactPresentation branches on
        // MENU internally.
        if (presentation != Presentation.SEGMENTED) {
            configureCompactPresentation();
        } else {
            configureSegmentedPresentation();
        }

        // Shows the current shared preference in the initial markup, before any signal binding
        // exists.
        updateSelectionState(ThemeContext.getThemePreference());
    }

    /**
     * Returns the fixed i18n prefix used by this selector.
     *
     * @return translation key prefix
     */
    public String getI18nPrefix() {
        // For example, the key "<storageValue>.label" resolves as
        // "theme.preference.selector.<storageValue>.label".
        return "theme.preference.selector.";
    }

    /**
     * Returns the currently selected theme preference.
     *
     * @return selected theme preference
     */
    public ThemePreference getSelectedPreference() {
        // Reads the shared ThemeContext state, not any widget, so it reflects selections made
        // anywhere that writes that state.
        return ThemeContext.getThemePreference();
    }

    /**
     * Returns the presentation used by this selector.
     *
     * @return selector presentation
     */
    public Presentation getPresentation() {
        return presentation;
    }

    /**
     * Returns the button rendering the given preference.
     *
     * @param preference theme preference
     * @return preference button, or `null` for compact presentations
     */
    public Button getButton(ThemePreference preference) {
        // Returns null for compact presentations because the map stays empty there.
        return buttons.get(preference);
    }

    /**
     * Returns the compact presentation trigger button.
     *
     * @return compact trigger, or `null` for segmented presentation
     */
    public Button getCompactTrigger() {
        return compactTrigger;
    }

    /**
     * Returns the compact presentation popover.
     *
     * @return compact popover, or `null` for segmented presentation
     */
    public Popover getCompactPopover() {
        return compactPopover;
    }

    /**
     * Returns the compact presentation radio option group.
     *
     * @return compact option group, or `null` for segmented presentation
     */
    public RadioButtonGroup<ThemePreference> getCompactOptions() {
        return compactOptions;
    }

    /**
     * Updates all user-facing texts and accessibility labels from i18n.
     */
    public void refreshTranslations() {
        // Runs from the compact constructor and from the locale effect on every locale change;
        // segmented buttons get their first texts in addPreferenceButton.
        String selectorLabel = i18n("label").get();
        getElement().setAttribute("aria-label", selectorLabel);
        buttons.forEach((preference, button) -> {
            String key = preference.storageValue();
            String label = i18n(key + ".label").get();
            String accessibleLabel = i18n(key + ".aria").get();
            button.setText(label);
            button.getElement().setAttribute("aria-label", accessibleLabel);
            button.getElement().setAttribute("title", accessibleLabel);
        });

        // The trigger, popover and option group are created together, so a non-null trigger means
        // all three exist.
        if (compactTrigger != null) {
            String triggerLabel = i18n("trigger.aria").get();
            compactTrigger.setAriaLabel(triggerLabel);
            compactTrigger.setTooltipText(triggerLabel);
            compactPopover.setAriaLabel(selectorLabel);
            compactOptions.setLabel(selectorLabel);
            // Replaces the renderer so the option labels, which createCompactOption translates at
            // render time, are rebuilt in the current locale.
            compactOptions.setRenderer(new ComponentRenderer<>(this::createCompactOption));
            // Until the bindings exist, the MENU text is set directly; afterwards the computed
            // signal in configurePreferenceBindings supplies it.
            if (presentation == Presentation.MENU && !preferenceBindingsInitialized) {
                compactTrigger.setText(menuTriggerText(getSelectedPreference()));
            }
        }
    }

    /**
     * The layout itself acts as the radiogroup and each button is a role=radio child.
     */
    private void configureSegmentedPresentation() {
        addClassName("theme-preference-selector-segmented");
        getElement().setAttribute("role", "radiogroup");
        getElement().setAttribute("aria-label", i18n("label").get());
        addPreferenceButton(ThemePreference.SYSTEM);
        addPreferenceButton(ThemePreference.LIGHT);
        addPreferenceButton(ThemePreference.DARK);
        addPreferenceButton(ThemePreference.JARVIS);
    }

    private void configureCompactPresentation() {
        addClassName("theme-preference-selector-compact");
        boolean menuPresentation = presentation == Presentation.MENU;
        if (menuPresentation) {
            addClassName("theme-preference-selector-menu");
        }

        // Holds one icon per preference; showing only the selected icon lets the trigger change
        // its glyph without rebuilding anything.
        Div currentPreferenceIcon = new Div();
        currentPreferenceIcon.addClassName("theme-preference-compact-current-icon");
        for (ThemePreference preference : ThemePreference.values()) {
            Icon icon = PREFERENCE_ICONS.get(preference).create();
            icon.addClassNames("theme-preference-compact-trigger-icon", "theme-preference-compact-trigger-icon-" + preference.storageValue());
            icon.getElement().setAttribute("aria-hidden", "true");
            compactTriggerIcons.put(preference, icon);
            currentPreferenceIcon.add(icon);
        }

        // MENU places the icons as a button prefix so text can sit beside them; COMPACT wraps them
        // in a graphic div as the only content.
        if (menuPresentation) {
            compactTrigger = new Button();
            compactTrigger.setPrefixComponent(currentPreferenceIcon);
        } else {
            Div triggerGraphic = new Div(currentPreferenceIcon);
            triggerGraphic.addClassName("theme-preference-compact-trigger-graphic");

            compactTrigger = new Button(triggerGraphic);
        }
        compactTrigger.addClassNames("theme-preference-compact-trigger", "cursor-pointer");
        compactTrigger.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        if (!menuPresentation) {
            compactTrigger.addThemeVariants(ButtonVariant.LUMO_ICON);
        }
        compactTrigger.getElement().setAttribute("type", "button");
        compactTrigger.getElement().setAttribute("aria-haspopup", "dialog");
        compactTrigger.getElement().setAttribute("aria-expanded", "false");

        compactOptions = new RadioButtonGroup<>();
        compactOptions.addClassName("theme-preference-compact-options");
        compactOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        compactOptions.setItems(PREFERENCE_ORDER);
        compactOptions.setValue(ThemeContext.getThemePreference());
        // Any click inside the group closes the popover and returns focus to the trigger; the
        // value change itself goes through bindValue's callback.
        compactOptions.getElement().addEventListener("click", (DomEventListener & Serializable) event -> {
            compactPopover.close();
            compactTrigger.focus();
        });

        compactPopover = new Popover(compactOptions);
        compactPopover.addClassName("theme-preference-popover");
        compactPopover.setTarget(compactTrigger);
        // MENU opens upward from the start edge, COMPACT downward toward the end edge.
        compactPopover.setPosition(menuPresentation ? PopoverPosition.TOP_START : PopoverPosition.BOTTOM_END);
        compactPopover.setRole("dialog");
        compactPopover.setModal(false);
        compactPopover.setCloseOnEsc(true);
        compactPopover.setCloseOnOutsideClick(true);
        // Mirrors the popover's open state into the trigger's aria-expanded as "true" or "false".
        compactPopover.addOpenedChangeListener((ComponentEventListener<Popover.OpenedChangeEvent>) (event) ->
                compactTrigger.getElement().setAttribute("aria-expanded", Boolean.toString(event.isOpened())));

        add(compactTrigger, compactPopover);
        // Sets the compact texts now, because this path never calls addPreferenceButton.
        refreshTranslations();
    }

    /**
     * Renders one radio item as an icon with a translated label, tagged with its storage value in
     * data-theme-preference.
     */
    private Div createCompactOption(ThemePreference preference) {
        Icon icon = PREFERENCE_ICONS.get(preference).create();
        icon.addClassName("theme-preference-compact-option-icon");
        icon.getElement().setAttribute("aria-hidden", "true");

        Span label = new Span(i18n(preference.storageValue() + ".label").get());
        label.addClassName("theme-preference-compact-option-label");

        Div option = new Div(icon, label);
        option.addClassNames("theme-preference-compact-option", "theme-preference-compact-option-" + preference.storageValue());
        option.getElement().setAttribute("data-theme-preference", preference.storageValue());
        return option;
    }

    /**
     * Clicking routes to select; aria-checked and the selected class are applied later by
     * updateSelectionState or the bindings.
     */
    private void addPreferenceButton(ThemePreference preference) {
        String key = preference.storageValue();
        String label = i18n(key + ".label").get();
        String accessibleLabel = i18n(key + ".aria").get();

        Button button = new Button(label, PREFERENCE_ICONS.get(preference).create());
        button.addClassNames("theme-preference-option", "theme-preference-option-" + preference.storageValue(), "cursor-pointer");
        button.addThemeVariants(ButtonVariant.LUMO_SMALL);
        button.getElement().setAttribute("type", "button");
        button.getElement().setAttribute("role", "radio");
        button.getElement().setAttribute("data-theme-preference", preference.storageValue());
        button.getElement().setAttribute("aria-label", accessibleLabel);
        button.getElement().setAttribute("title", accessibleLabel);
        button.addClickListener((ComponentEventListener<ClickEvent<Button>>) event ->
                select(preference));

        buttons.put(preference, button);
        add(button);
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);

        if (!localeBindingInitialized) {
            localeBindingInitialized = true;
            // Reading the locale signal registers a dependency, so the effect re-runs
            // refreshTranslations whenever the UI locale changes.
            Signal.effect(this, (EffectAction & Serializable) () -> {
                UI.getCurrentOrThrow().localeSignal().get();
                refreshTranslations();
            });
        }

        // Bindings wait for the first attach, and that same flag then stops refreshTranslations
        // from overwriting the bound MENU text.
        if (!preferenceBindingsInitialized) {
            preferenceBindingsInitialized = true;
            configurePreferenceBindings();
        }

        // Bootstraps the shared theme preference state.
        ThemeContext.bootstrapThemePreference();
    }

    /**
     * Connects the widgets to ThemeContext's preference and hydrated signals; each mapped signal
     * recomputes when its source changes.
     */
    private void configurePreferenceBindings() {
        Signal<ThemePreference> preferenceSignal = ThemeContext.themePreferenceSignal();
        Signal<Boolean> hydrated = ThemeContext.themePreferenceHydratedSignal();

        // Keeps the selector pending, inert and busy until the preference has been hydrated.
        getElement().getClassList().bind("theme-preference-selector-pending", hydrated.map((SignalMapper & Serializable)
                (value) -> !(Boolean) value));
        // A null value removes inert once hydrated, while "" adds it; for example, hydrated=false
        // yields inert="", aria-busy="true" and the pending class.
        getElement()
                .bindAttribute("inert", hydrated.map((SignalMapper & Serializable) (value)
                        -> ((Boolean) value) ? null : ""));
        getElement()
                .bindAttribute("aria-busy", hydrated.map((SignalMapper & Serializable) (value)
                        -> Boolean.toString(!((Boolean) value))));
        // Each button gets its own derived boolean, so aria-checked reads "true" only on the
        // button matching the shared preference.
        buttons.forEach((preference, button) -> {
            Signal<Boolean> selected = preferenceSignal.map((SignalMapper & Serializable) (current) -> preference ==
                    current);
            button.getElement().bindAttribute("aria-checked", selected.map((SignalMapper & Serializable) String::valueOf));
            button.getElement().getClassList().bind("theme-preference-option-selected", selected);
        });
        // Only the icon equal to the current preference stays visible; with no match all are
        // hidden.
        compactTriggerIcons.forEach((preference, icon) -> icon.bindVisible(preferenceSignal.map((SignalMapper & Serializable) (current)
                -> preference == current)));
        if (presentation == Presentation.MENU) {
            // The computation reads both the locale and the preference, so the text recomputes
            // when either changes.
            compactTrigger.bindText(Signal.computed((SignalComputation & Serializable) () -> {
                UI.getCurrentOrThrow().localeSignal().get();
                return menuTriggerText(preferenceSignal.get());
            }));
        }
        // Two-way binding: the signal drives the group's value, and user changes go through select
        // back into ThemeContext.
        if (compactOptions != null) {
            compactOptions.bindValue(preferenceSignal,
                    (SerializableConsumer & Serializable) value -> select((ThemePreference) value));
        }
    }

    private void select(ThemePreference preference) {
        // A null value, such as from a cleared radio group, becomes SYSTEM.
        ThemePreference effectivePreference = preference == null ? ThemePreference.SYSTEM : preference;
        ThemeContext.setThemePreference(effectivePreference);
        // While attached, the signal bindings deliver the new value; otherwise the widgets are
        // updated directly.
        if (!isAttached()) {
            updateSelectionState(effectivePreference);
        }
    }

    /**
     * Imperative counterpart of the bindings, used by the constructor and by select while
     * detached.
     */
    private void updateSelectionState(ThemePreference selectedPreference) {
        buttons.forEach((preference, button) -> {
            boolean selected = preference == selectedPreference;
            button.getElement().setAttribute("aria-checked", Boolean.toString(selected));
            button.getElement().getClassList().set("theme-preference-option-selected", selected);
        });
        compactTriggerIcons.forEach((preference, icon) -> icon.setVisible(preference == selectedPreference));
        // A null preference leaves the MENU text unchanged.
        if (presentation == Presentation.MENU && selectedPreference != null) {
            compactTrigger.setText(menuTriggerText(selectedPreference));
        }
        // Sets the group's value only when it differs, so an equal value is not written again.
        if (compactOptions != null && selectedPreference != null && compactOptions.getValue() != selectedPreference) {
            compactOptions.setValue(selectedPreference);
        }
    }

    /**
     * Map.copyOf returns an unmodifiable map, so the shared static table can't be altered.
     */
    private static Map<ThemePreference, VaadinIcon> createPreferenceIcons() {
        Map<ThemePreference, VaadinIcon> icons = new EnumMap<>(ThemePreference.class);
        icons.put(ThemePreference.SYSTEM, VaadinIcon.DESKTOP);
        icons.put(ThemePreference.LIGHT, VaadinIcon.SUN_O);
        icons.put(ThemePreference.DARK, VaadinIcon.MOON_O);
        icons.put(ThemePreference.JARVIS, VaadinIcon.CROSSHAIRS);
        return Map.copyOf(icons);
    }

    /**
     * For a null preference it gives the translation of "theme.preference.selector.label", then ":
     * ", then the translation of "theme.preference.selector.<SYSTEM storageValue>.label".
     */
    private String menuTriggerText(ThemePreference preference) {
        ThemePreference effectivePreference = preference == null ? ThemePreference.SYSTEM : preference;
        return i18n("label").get() + ": "
                + i18n(effectivePreference.storageValue() + ".label").get();
    }

    /**
     * Builds a fresh wrapper on each call; the translation is resolved only when get() runs.
     */
    private ThemeTranslation i18n(String key) {
        return new ThemeTranslation(this, getI18nPrefix(), key);
    }
}
