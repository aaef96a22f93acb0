/*
 * Builds the case-detail panels of the consulting cockpit: personas, assets, real estate and
 * target allocation. Each panel is a titled section that shows an empty message and stops when the
 * case has no active projection. Each user action in a panel is forwarded to a callback taken from
 * a Bindings record in the constructor, so this class renders and wires the panels but persists
 * nothing itself. The target allocation panel keeps one value signal per asset class and sums them
 * into a live total badge. It checks the total again on save before passing the percentages to the
 * saver. The real-estate replace callback is not part of Bindings and is set afterwards through
 * withRealEstateReplacer, so it only reaches panels built after that call.
 */
package ch.horizon.ui.finance.view.consulting.sections;

import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.model.projection.ProjectionTargetAllocation;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.actions.ConsultingTargetAllocationSupport;
import ch.horizon.ui.finance.view.consulting.shared.ConsultingCockpitComponents;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.AbstractLocalSignal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Draws the case-detail sections (personas, assets, real estate and target allocation).
 */
public final class ConsultingCockpitDetailSections {

    /**
     * Text and formatting functions from Bindings; text resolves a message key, and prefixedText
     * joins a prefix such as "assetclass." with a key before resolving it.
     */
    private final Function<String, String> text;
    private final BiFunction<String, String, String> prefixedText;
    private final BiFunction<BigDecimal, Currency, String> moneyFormatter;
    private final Function<BigDecimal, String> percentFormatter;
    private final Locale locale;

    /**
     * Persona callbacks, all taking the case the panel was built for, so the receiver knows which
     * case to change.
     */
    private final Consumer<ConsultingCockpitCase> personaLinker;
    private final BiConsumer<ConsultingCockpitCase, Persona> personaEditor;
    private final BiConsumer<ConsultingCockpitCase, Persona> personaRemover;

    private final Consumer<ConsultingCockpitCase> portfolioLinker;
    private final BiConsumer<ConsultingCockpitCase, ProjectionPortfolio> primaryCashSetter;
    private final BiConsumer<ConsultingCockpitCase, ProjectionPortfolio> portfolioEditor;
    private final BiConsumer<ConsultingCockpitCase, ProjectionPortfolio> portfolioRemover;

    private final Consumer<ConsultingCockpitCase> realEstateLinker;
    private final BiConsumer<ConsultingCockpitCase, ProjectionRealEstate> realEstateEditor;
    private final BiConsumer<ConsultingCockpitCase, ProjectionRealEstate> realEstateRemover;
    /**
     * Not final and not in Bindings; stays null unless withRealEstateReplacer is called, and then
     * the real-estate list gets a null replace action.
     */
    private BiConsumer<ConsultingCockpitCase, ProjectionRealEstate> realEstateReplacer;

    private final BiConsumer<ConsultingCockpitCase, Map<AssetClass, BigDecimal>> targetAllocationSaver;
    private final Consumer<String> errorNotifier;

    /**
     * Fluent setter returning this, so it can be chained right after the constructor. It must run
     * before realEstateSection, because that method reads the field when it builds the list.
     */
    public ConsultingCockpitDetailSections withRealEstateReplacer(
            BiConsumer<ConsultingCockpitCase, ProjectionRealEstate> action) {
        this.realEstateReplacer = action;
        return this;
    }

    /**
     * Copies each callback out of the record into a field; the replacer is left null here.
     */
    public ConsultingCockpitDetailSections(Bindings bindings) {
        this.text = bindings.text();
        this.prefixedText = bindings.prefixedText();
        this.moneyFormatter = bindings.moneyFormatter();
        this.percentFormatter = bindings.percentFormatter();
        this.locale = bindings.locale();
        this.errorNotifier = bindings.errorNotifier();
        this.personaLinker = bindings.personaLinker();
        this.personaEditor = bindings.personaEditor();
        this.personaRemover = bindings.personaRemover();
        this.portfolioLinker = bindings.portfolioLinker();
        this.primaryCashSetter = bindings.primaryCashSetter();
        this.portfolioEditor = bindings.portfolioEditor();
        this.portfolioRemover = bindings.portfolioRemover();
        this.realEstateLinker = bindings.realEstateLinker();
        this.realEstateEditor = bindings.realEstateEditor();
        this.realEstateRemover = bindings.realEstateRemover();
        this.targetAllocationSaver = bindings.targetAllocationSaver();
    }

    /**
     * Positional factory for Bindings; the arguments are passed in the same order as the record's
     * components, so adding a callback means changing the parameters, this call and the record
     * together.
     */
    public static Bindings bindings(
            Function<String, String> text,
            BiFunction<String, String, String> prefixedText,
            BiFunction<BigDecimal, Currency, String> moneyFormatter,
            Function<BigDecimal, String> percentFormatter,
            Locale locale,
            Consumer<String> errorNotifier,
            Consumer<ConsultingCockpitCase> personaLinker,
            BiConsumer<ConsultingCockpitCase, Persona> personaEditor,
            BiConsumer<ConsultingCockpitCase, Persona> personaRemover,
            Consumer<ConsultingCockpitCase> portfolioLinker,
            BiConsumer<ConsultingCockpitCase, ProjectionPortfolio> primaryCashSetter,
            BiConsumer<ConsultingCockpitCase, ProjectionPortfolio> portfolioEditor,
            BiConsumer<ConsultingCockpitCase, ProjectionPortfolio> portfolioRemover,
            Consumer<ConsultingCockpitCase> realEstateLinker,
            BiConsumer<ConsultingCockpitCase, ProjectionRealEstate> realEstateEditor,
            BiConsumer<ConsultingCockpitCase, ProjectionRealEstate> realEstateRemover,
            BiConsumer<ConsultingCockpitCase, Map<AssetClass, BigDecimal>> targetAllocationSaver) {
        return new Bindings(text, prefixedText, moneyFormatter, percentFormatter, locale,
                errorNotifier, personaLinker, personaEditor, personaRemover, portfolioLinker,
                primaryCashSetter, portfolioEditor, portfolioRemover, realEstateLinker,
                realEstateEditor, realEstateRemover, targetAllocationSaver);
    }

    /**
     * Returns a new section on each call; the lambdas below capture item, so each callback always
     * reports the case this section was drawn for.
     */
    public Component personaSection(ConsultingCockpitCase item) {
        Div section = ConsultingCockpitComponents.section(
                text.apply("phase.topic.personas.title"), VaadinIcon.USERS);
        // Without an active projection no list is built and none of the persona callbacks can be
        // triggered from this section.
        if (!item.hasActiveProjection()) {
            section.add(ConsultingCockpitComponents.emptyMessage(
                    text.apply("personas.no-baseline")));
            return section;
        }
        // Two callbacks reach the editor: one passes a null persona, the other passes the persona
        // from the list. The remover only gets the chosen persona.
        ConsultingPersonaList people = new ConsultingPersonaList(
                item.involvedPersonas(),
                text,
                () -> personaLinker.accept(item),
                () -> personaEditor.accept(item, null),
                persona -> personaEditor.accept(item, persona),
                persona -> personaRemover.accept(item, persona));
        section.add(people);
        return section;
    }

    /**
     * Same early-return rule as the persona panel; here the whole case is passed to the list
     * rather than only its members.
     */
    public Component assetsSection(ConsultingCockpitCase item) {
        Div section = ConsultingCockpitComponents.section(
                text.apply("phase.topic.assets.title"), VaadinIcon.CHART);
        if (!item.hasActiveProjection()) {
            section.add(ConsultingCockpitComponents.emptyMessage(
                    text.apply("assets.no-baseline")));
            return section;
        }
        // The primary-cash setter gets its own callback next to edit and remove; all three receive
        // the case plus the chosen portfolio.
        section.add(new ConsultingPortfolioList(
                item,
                text,
                prefixedText,
                () -> portfolioLinker.accept(item),
                portfolio -> primaryCashSetter.accept(item, portfolio),
                portfolio -> portfolioEditor.accept(item, portfolio),
                portfolio -> portfolioRemover.accept(item, portfolio)));
        return section;
    }

    /**
     * Lists the case's real-estate members and wires link, new (editor with null), edit, remove
     * and an optional replace action.
     */
    public Component realEstateSection(ConsultingCockpitCase item) {
        Div section = ConsultingCockpitComponents.section(
                text.apply("phase.topic.real_estate.title"), VaadinIcon.HOME);
        if (!item.hasActiveProjection()) {
            section.add(ConsultingCockpitComponents.emptyMessage(
                    text.apply("real-estates.no-baseline")));
            return section;
        }
        // The replace lambda is built only when a replacer was set; otherwise null is passed in
        // its place, as the ternary on the last argument shows.
        section.add(new ConsultingRealEstateList(
                item.realEstateMembers(),
                text,
                () -> realEstateLinker.accept(item),
                () -> realEstateEditor.accept(item, null),
                estate -> realEstateEditor.accept(item, estate),
                estate -> realEstateRemover.accept(item, estate),
                realEstateReplacer == null ? null : estate -> realEstateReplacer.accept(item, estate)));
        return section;
    }

    /**
     * Shows one percentage field per asset class, a live total badge and a save button, filled
     * from the case's saved target allocations.
     */
    public Component targetAllocationSection(ConsultingCockpitCase item) {
        Div section = ConsultingCockpitComponents.section(
                text.apply("section.target-allocation"), VaadinIcon.PIE_CHART);
        if (!item.hasActiveProjection()) {
            section.add(ConsultingCockpitComponents.emptyMessage(
                    text.apply("target-allocation.no-baseline")));
            return section;
        }

        // Saved allocations keyed by asset class; classes missing from this map start at zero in
        // the loop below.
        Map<AssetClass, ProjectionTargetAllocation> existing =
                ConsultingTargetAllocationSupport.existingAllocations(item.targetAllocations());
        Map<AssetClass, BigDecimalField> fields = new EnumMap<>(AssetClass.class);
        Map<AssetClass, ValueSignal<BigDecimal>> allocationSignals = new EnumMap<>(AssetClass.class);
        List<Component> allocationFields = new ArrayList<>();
        // Runs over every AssetClass constant, so the grid always shows one field per class, in
        // enum order, even for classes with no saved allocation.
        Arrays.stream(AssetClass.values()).forEach(assetClass -> {
            BigDecimal initial = existing.containsKey(assetClass)
                    ? existing.get(assetClass).getTargetPercentage()
                    : BigDecimal.ZERO;
            // percentField sets a label from the plain lowercase class name; the setLabel call two
            // lines down replaces it with the prefixed "assetclass." text.
            BigDecimalField field = percentField(assetClass.name().toLowerCase(), initial);
            // In demo mode the fields are read-only and the save button below is disabled, so
            // allocations can be viewed but not changed.
            field.setReadOnly(DemoAccess.isDemo());
            field.setLabel(prefixedText.apply("assetclass.", assetClass.name().toLowerCase()));
            fields.put(assetClass, field);
            // The signal starts from the field's current value and is bound to the field in both
            // directions, so each edit updates the signal and the total computed from it.
            ValueSignal<BigDecimal> allocationSignal = new ValueSignal<>(field.getValue());
            field.bindValue(
                    allocationSignal,
                    (SerializableConsumer<BigDecimal>) value -> allocationSignal.set(value));
            allocationSignals.put(assetClass, allocationSignal);
            allocationFields.add(field);
        });

        Badge total = new Badge();
        // Recomputed whenever any allocation signal changes. An empty or cleared field yields
        // null, which counts as zero, so fields of 60, 40 and empty give a total of 100.
        Signal<BigDecimal> allocationTotal = Signal.computed(() -> allocationSignals.values().stream()
                .map(AbstractLocalSignal::get)
                .map(value -> value == null ? BigDecimal.ZERO : value)
                .reduce(BigDecimal.ZERO, BigDecimal::add));
        // The effect is tied to the badge, so it updates the text and colour on each total change
        // while the badge is attached.
        Signal.effect(total, () -> applyTargetAllocationTotal(
                total,
                allocationTotal.get()));

        Button save = new Button(text.apply("target-allocation.save"), VaadinIcon.CHECK.create());
        save.setEnabled(!DemoAccess.isDemo());
        save.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        // On click the total is computed again from the fields through the support class, not from
        // the signal, and that sum decides whether anything is saved.
        save.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) ev -> {
            BigDecimal sum = ConsultingTargetAllocationSupport.total(fields);
            // An invalid total shows an error and returns before the saver, so nothing is stored
            // until the total passes validTotal.
            if (!ConsultingTargetAllocationSupport.validTotal(sum)) {
                errorNotifier.accept(text.apply("target-allocation.validation.total-invalid"));
                return;
            }
            // The saver gets the field values collected by the support class, keyed by asset
            // class.
            targetAllocationSaver.accept(item, ConsultingTargetAllocationSupport.values(fields));
        });

        // The field array follows the AssetClass order of the loop above.
        section.add(
                ConsultingCockpitComponents.targetAllocationGrid(allocationFields.toArray(Component[]::new)),
                ConsultingCockpitComponents.targetAllocationFooter(total, save));
        return section;
    }

    /**
     * Uses the same validTotal rule as the save button, so the badge colour and the save check
     * agree for the same sum.
     */
    private void applyTargetAllocationTotal(Badge total, BigDecimal sum) {
        boolean valid = ConsultingTargetAllocationSupport.validTotal(sum);
        total.setText(text.apply("target-allocation.total") + " " + percentFormatter.apply(sum));
        // Both variants are removed before one is added, so after repeated edits the badge never
        // carries SUCCESS and ERROR at once.
        total.removeThemeVariants(BadgeVariant.SUCCESS, BadgeVariant.ERROR);
        total.addThemeVariants(valid ? BadgeVariant.SUCCESS : BadgeVariant.ERROR);
    }

    /**
     * Percent input using the Swiss locale.
     */
    private BigDecimalField percentField(String labelKey, BigDecimal value) {
        // labelKey is resolved through text as a full key, without the "assetclass." prefix.
        BigDecimalField field = new BigDecimalField(text.apply(labelKey));
        // Number input and display use the Swiss locale from FormatUtil, not the locale held in
        // Bindings.
        field.setLocale(FormatUtil.getSwissLocale());
        field.setSuffixComponent(new Span("%"));
        field.setValue(value);
        field.setWidthFull();
        return field;
    }

    /**
     * Holds every function and callback the sections need; instances come from the static bindings
     * factory or the record constructor.
     */
    public record Bindings(
            Function<String, String> text,
            BiFunction<String, String, String> prefixedText,
            BiFunction<BigDecimal, Currency, String> moneyFormatter,
            Function<BigDecimal, String> percentFormatter,
            Locale locale,
            Consumer<String> errorNotifier,
            Consumer<ConsultingCockpitCase> personaLinker,
            BiConsumer<ConsultingCockpitCase, Persona> personaEditor,
            BiConsumer<ConsultingCockpitCase, Persona> personaRemover,
            Consumer<ConsultingCockpitCase> portfolioLinker,
            BiConsumer<ConsultingCockpitCase, ProjectionPortfolio> primaryCashSetter,
            BiConsumer<ConsultingCockpitCase, ProjectionPortfolio> portfolioEditor,
            BiConsumer<ConsultingCockpitCase, ProjectionPortfolio> portfolioRemover,
            Consumer<ConsultingCockpitCase> realEstateLinker,
            BiConsumer<ConsultingCockpitCase, ProjectionRealEstate> realEstateEditor,
            BiConsumer<ConsultingCockpitCase, ProjectionRealEstate> realEstateRemover,
            BiConsumer<ConsultingCockpitCase, Map<AssetClass, BigDecimal>> targetAllocationSaver) {
    }
}
