/*
 * Builds the persona list presentation shared by the desktop grid and the mobile card list: the
 * four data columns, header re-translation, the card definition, and the age and retirement-target
 * formatters they all use. Every label is looked up under the "persona.view." message prefix
 * against the owner component. Dates are formatted with a locale supplier that is read at render
 * time. Ages are measured against the injected clock instead of the system clock. restoreHeaders
 * finds columns by the keys configureColumns assigns, so it only works on a grid that
 * configureColumns has already set up.
 */
package ch.horizon.ui.finance.view.persona;

import ch.horizon.finance.model.pension.RetirementMode;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.WorkbenchGridActions;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinitionBuilder;
import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.time.Clock;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Supplier;

public final class PersonaListSupport {
    private final Component owner;
    private final Clock clock;
    /**
     * Kept as a supplier rather than a fixed Locale, so each cell rendered after a language switch
     * uses the current locale.
     */
    private final Supplier<Locale> locale;

    public PersonaListSupport(final Component owner, final Clock clock, final Supplier<Locale> locale) {
        this.owner = owner;
        this.clock = clock;
        this.locale = locale;
    }

    public void configureColumns(final Grid<Persona> grid) {
        // The key "firstName" is also used by restoreHeaders, by the mobile sort option and by
        // PersonaView's initial sort, so renaming it means changing all of them.
        grid.addColumn((ValueProvider<Persona, String> & Serializable) Persona::getLabel).setKey("firstName")
                .setHeader(text("firstName"))
                .setSortable(true)
                .setAutoWidth(false)
                .setFlexGrow(1);
        // The cell shows formatted text, but the comparator works on the raw LocalDate, so rows
        // sort in date order rather than by string; personas without a birth date are placed after
        // the dated ones by the nullsLast comparator.
        grid.addColumn((ValueProvider<Persona, String> & Serializable)
                person -> FormatUtil.formatDate(person.getBirthDate(), this.locale.get())).setKey("birthDate")
                .setHeader(text("birthDate"))
                .setComparator(Comparator.comparing(Persona::getBirthDate, Comparator.nullsLast(Comparator.naturalOrder())))
                .setAutoWidth(false)
                .setWidth("10rem")
                .setFlexGrow(0);
        // Fixed at 7rem and right-aligned so the numbers line up; there is no comparator here,
        // unlike the birth date column.
        grid.addColumn((ValueProvider<Persona, String>) this::formatAge).setKey("age")
                .setHeader(text("age"))
                .setTextAlign(ColumnTextAlign.END)
                .setAutoWidth(false)
                .setWidth("7rem")
                .setFlexGrow(0);
        grid.addColumn((ValueProvider<Persona, String>) this::formatRetirementTarget).setKey("retirementTarget")
                .setHeader(text("retirementTarget"))
                .setAutoWidth(false)
                .setWidth("16rem")
                .setFlexGrow(0);
    }

    public void restoreHeaders(final Grid<Persona> grid) {
        // These keys must match the setKey values above exactly; getColumnByKey returns null for
        // an unknown key, and calling setHeader on that would throw.
        for (final String key : new String[] { "firstName", "birthDate", "age", "retirementTarget" }) {
            grid.getColumnByKey(key).setHeader(text(key));
        }
    }

    /**
     * Returns the builder rather than a built definition, so the caller can add layout options
     * such as fillAvailableHeight before building. The birth-date field adds the age after a
     * middle dot only when a date exists, e.g. "<date> · <age text>", and shows just the date part
     * otherwise.
     */
    public MobileEntityCardDefinitionBuilder<Persona> mobileCards() {
        return MobileEntityCardDefinition
                .builder((SerializableFunction<Persona, String> & Serializable) Persona::getLabel)
                .withTitleComponent(
                        (SerializableFunction<Persona, Component> & Serializable) person -> WorkbenchGridActions.mobileIdentity(
                                new Span(person.getLabel())))
                .addTextField((SerializableSupplier<String> & Serializable) () -> text("birthDate"),
                        (SerializableFunction<Persona, String> & Serializable) person -> FormatUtil.formatDate(person.getBirthDate(),
                                this.locale.get()) + (person.getBirthDate() == null ? "" : " · " + formatAge(person)))
                .addTextField((SerializableSupplier<String> & Serializable) () -> text("retirementTarget"),
                        (SerializableFunction<Persona, String> & Serializable) this::formatRetirementTarget)
                .addSortOption("firstName", (SerializableSupplier<String> & Serializable) () -> text("firstName"))
                .addSortOption("birthDate", (SerializableSupplier<String> & Serializable) () -> text("birthDate"))
                .defaultSort("firstName", SortDirection.ASCENDING)
                .summaryFieldLimit(2)
                .flatRows();
    }

    /**
     * Shows a dash when the birth date is missing or lies after today's date on the clock.
     * Otherwise only an age of exactly 1 picks the singular key, so 0 and 37 both use "age.many"
     * with the number as parameter.
     */
    public String formatAge(final Persona person) {
        final var today = LocalDate.now(this.clock);
        if (person.getBirthDate() == null || person.getBirthDate().isAfter(today)) {
            return "–";
        }
        final int age = person.getAgeAt(today);
        return i18n(age == 1 ? "age.one" : "age.many").params(age).get();
    }

    /**
     * The checks run in order: a wealth-based mode wins over any stored target age, a null mode
     * counts as missing, and any other mode needs a target age. A null age also falls back to the
     * missing text, so the cell is never empty.
     */
    public String formatRetirementTarget(final Persona person) {
        if (person.getRetirementMode() == RetirementMode.SWR_BASED) {
            return text("retirementTarget.wealth-based");
        }
        if (person.getRetirementMode() == null) {
            return text("retirementTarget.missing");
        }
        return Optional.ofNullable(person.getTargetRetirementAge())
                .map(age -> i18n("retirementTarget.years").params(age).get())
                .orElseGet(() -> text("retirementTarget.missing"));
    }

    private String text(final String key) {
        return i18n(key).get();
    }

    /**
     * A new builder is made on each call, so keys passed in here are resolved against the owner
     * with the "persona.view." prefix added in front.
     */
    private I18nBuilder i18n(final String key) {
        return new I18nBuilder(this.owner, "persona.view.").key(key);
    }
}
