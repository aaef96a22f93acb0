/*
 * Lets the user choose where one group of file values goes. First a person is chosen, then the
 * panel counts that person's linked portfolios and picks a mode. With exactly one portfolio it is
 * preselected. With several, the user picks one. With none, the panel either creates a new named
 * portfolio or, through the unassigned checkbox, picks another portfolio and confirms linking it.
 * All choices live in ValueSignals, and field visibility and the status text are computed from
 * them. destinationLabel and target read the final state for the review step.
 */
package ch.horizon.ui.finance.view.portfolio.importing;

import ch.horizon.finance.domain.persona.PersonaSearch;
import ch.horizon.finance.dto.portfolio.importing.PensionImportTarget;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.service.persona.PersonaService;
import ch.horizon.finance.service.portfolio.PensionImportException;
import ch.horizon.finance.service.portfolio.PensionImportService;
import ch.horizon.ui.base.form.ReactiveSupport;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.util.I18nSupport;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValidation;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

/**
 * Presents the target selection for one file group and validates the chosen target before the review step.
 */
public final class PensionImportAssignmentPanel extends Div implements ReactiveSupport, I18nSupport {

    /**
     * The group key, copied into the returned PensionImportTarget.
     */
    private final String key;
    private final List<PensionFileValue> values;
    private final PensionImportService imports;
    private final PersonaService people;
    private final Function<String, String> text;
    /**
     * A reset to null happens on every person change, followed by loadDefault.
     */
    private final ValueSignal<Persona> selectedPerson = new ValueSignal<>(null);
    private final ValueSignal<Portfolio> selectedPortfolio = new ValueSignal<>(null);
    /**
     * The total of the person's portfolios queried without the unassigned flag. With 0, the
     * unassigned checkbox is shown. Above 1, the portfolio box is shown.
     */
    private final ValueSignal<Long> linkedCount = new ValueSignal<>(0L);
    /**
     * True when the target is a new portfolio, so target sends a null portfolio id.
     */
    private final ValueSignal<Boolean> creating = new ValueSignal<>(false);
    private final ValueSignal<Boolean> unassigned = new ValueSignal<>(false);
    private final ValueSignal<Boolean> confirmedLink = new ValueSignal<>(false);
    private final ValueSignal<String> name = new ValueSignal<>("");
    private final ComboBox<Persona> person = new ComboBox<>();
    private final ComboBox<Portfolio> portfolio = new ComboBox<>();
    private final TextField newName = new TextField();

    /**
     * Builds the assignment panel for one group of file values.
     */
    public PensionImportAssignmentPanel(final String key, final List<PensionFileValue> values, final PensionImportService imports,
                                        final PersonaService people, final Function<String, String> text) {
        this.key = key;
        // The list must be non-empty, because its first element supplies the title label.
        this.values = List.copyOf(values);
        this.imports = imports;
        this.people = people;
        this.text = text;
        addClassName("pension-import-assignment");
        var content = new Div();
        var section = new WorkbenchSupportingSection(content);
        section.useFormLayout();
        var label = values.getFirst().personLabel();
        section.setTitle(label.isBlank() ? text.apply("group.unassigned") : label);
        if (label.isBlank()) {
            // Reading the locale signal makes the title translate again when the locale changes.
            // The title then follows the chosen person.
            section.bindTitle(Signal.computed(() -> {
                UIContext.localeSignal().get();
                var owner = selectedPerson.get();
                return owner == null ? i18n("group.unassigned").get() : owner.getLabel();
            }));
        }
        content.addClassName("pension-import-fields");
        // The count is first inserted by replacing "{0}", then bound so it updates reactively.
        var explanation = new Paragraph(text.apply("group.explanation").replace("{0}", String.valueOf(values.size())));
        i18n("group.explanation").params(values.size()).bindText(explanation);

        i18n("person").bindProperty(person, "label");
        person.setItemLabelGenerator(Persona::getLabel);
        // A lazy provider: each page is queried with the combo's filter text and sorted by first
        // name.
        person.setItems(q -> {
            var search = new PersonaSearch();
            search.setFilter(q.getFilter().orElse(""));
            return people.findAllEntities(search, PageRequest.of(q.getPage(), q.getPageSize(), Sort.by("firstName")));
        });
        person.setWidthFull();
        // The portfolio and link confirmation are cleared before loadDefault, so loadDefault can
        // preselect a single portfolio without it being overwritten.
        bindValueState(person, selectedPerson, value -> {
            person.setInvalid(false);
            selectedPerson.set(value);
            selectedPortfolio.set(null);
            confirmedLink.set(false);
            loadDefault();
        });

        i18n("portfolio").bindProperty(portfolio, "label");
        portfolio.setItemLabelGenerator(Portfolio::getLabel);
        portfolio.setWidthFull();
        // peek reads without registering a dependency. The list changes only through the explicit
        // refreshAll calls. With no person chosen, the list is empty.
        portfolio.setItems(q -> selectedPerson.peek() == null
                ? List.<Portfolio>of().stream()
                : imports.portfolioOptions(selectedPerson.peek().getId(), unassigned.peek(), q.getFilter().orElse(""),
                PageRequest.of(q.getPage(), q.getPageSize(), Sort.by("name"))).stream());
        bindValueState(portfolio, selectedPortfolio, value -> {
            portfolio.setInvalid(false);
            selectedPortfolio.set(value);
        });
        // With exactly one linked portfolio the box stays hidden because that portfolio is already
        // preselected. With 3 linked portfolios it is shown.
        portfolio.bindVisible(Signal.computed(() -> selectedPerson.get() != null && !creating.get()
                && (unassigned.get() || linkedCount.get() > 1)));
        portfolio.bindEnabled(selectedPerson.map(value -> value != null));

        var showUnassigned = new Checkbox(text.apply("unassigned"));
        i18n("unassigned").bindProperty(showUnassigned, "label");
        // Unchecking with zero linked portfolios switches back to creating a new portfolio. The
        // refresh makes the box query again with the new flag.
        bindValueState(showUnassigned, unassigned, value -> {
            unassigned.set(value);
            selectedPortfolio.set(null);
            confirmedLink.set(false);
            creating.set(!value && linkedCount.peek() == 0);
            portfolio.getDataProvider().refreshAll();
        });
        showUnassigned.bindVisible(Signal.computed(() -> selectedPerson.get() != null && linkedCount.get() == 0));
        showUnassigned.bindEnabled(selectedPerson.map(value -> value != null));

        var link = new Checkbox(text.apply("link"));
        i18n("link").bindProperty(link, "label");
        bindValueState(link, confirmedLink, confirmedLink::set);
        link.bindVisible(Signal.computed(() -> selectedPerson.get() != null && unassigned.get() && !creating.get()));

        newName.setLabel(text.apply("new.name"));
        i18n("new.name").bindProperty(newName, "label");
        newName.setMaxLength(255);
        newName.setWidthFull();
        bindValueState(newName, name, value -> {
            newName.setInvalid(false);
            name.set(value);
        });
        newName.bindVisible(Signal.computed(() -> selectedPerson.get() != null && creating.get()));

        var destination = new Paragraph();
        destination.addClassNames("pension-import-target-status", "workbench-feedback");
        // Success styling needs a chosen existing portfolio, plus link confirmation when in
        // unassigned mode.
        destination.bindClassName("workbench-feedback-success",
                Signal.computed(() -> selectedPortfolio.get() != null && !creating.get()
                        && (!unassigned.get() || confirmedLink.get())));
        destination.getElement().setAttribute("role", "status");
        destination.bindVisible(selectedPerson.map(value -> value != null));
        // The text checks unassigned mode first, then no linked portfolios (a new portfolio), then
        // a found or not-yet-chosen portfolio among several.
        destination.bindText(Signal.computed(() -> {
            UIContext.localeSignal().get();
            var owner = selectedPerson.get();
            if (owner == null) {
                return "";
            }
            if (unassigned.get()) {
                var selected = selectedPortfolio.get();
                return selected != null && confirmedLink.get()
                        ? i18n("target.linked").params(selected.getLabel(), owner.getLabel()).get()
                        : i18n("target.unassigned").get();
            }
            if (linkedCount.get() == 0) {
                return i18n("target.new").params(owner.getLabel()).get();
            }
            var selected = selectedPortfolio.get();
            return selected != null
                    ? i18n("target.found").params(owner.getLabel(), selected.getLabel()).get()
                    : i18n("target.multiple").params(owner.getLabel(), linkedCount.get()).get();
        }));

        content.add(explanation, person, destination, portfolio, showUnassigned, link, newName);
        add(section);
    }

    /** Returns the pension import translation namespace. */
    @Override
    public String getI18nPrefix() {
        return "pensionimport.";
    }

    /**
     * A page size of 2 is enough to tell 0, 1 or several portfolios apart, while getTotalElements
     * gives the full count. The default name is rewritten on every call, which replaces any name
     * typed before.
     */
    private void loadDefault() {
        if (selectedPerson.peek() == null) {
            linkedCount.set(0L);
            unassigned.set(false);
            creating.set(false);
            portfolio.getDataProvider().refreshAll();
            return;
        }
        unassigned.set(false);
        var options = imports.portfolioOptions(selectedPerson.peek().getId(), false, "", PageRequest.of(0, 2, Sort.by("name")));
        linkedCount.set(options.getTotalElements());
        creating.set(options.isEmpty());
        name.set(text.apply("new.default").replace("{0}", selectedPerson.peek().getLabel()));
        if (options.getTotalElements() == 1) {
            selectedPortfolio.set(options.getContent().getFirst());
        }
        portfolio.getDataProvider().refreshAll();
    }

    /** Returns the currently visible invalid inputs. */
    public List<Component> invalidFields() {
        // Returns the visible fields already marked invalid, usually by a failed call to target,
        // in the order person, portfolio, name.
        return Stream.<Component>of(person, portfolio, newName)
                .filter(Component::isVisible)
                .filter(HasValidation.class::isInstance)
                .filter(field -> ((HasValidation) field).isInvalid())
                .toList();
    }

    /** Returns the destination label for the review dialog. */
    public String destinationLabel() {
        // When creating, or when no portfolio is chosen, the typed name is used. Otherwise the
        // portfolio label is used. The person label is appended only if it is not already
        // contained. For example, "Savings" with person "Owner" gives "Savings · Owner".
        var base = creating.peek()
                || selectedPortfolio.peek() == null ? name.peek() : selectedPortfolio.peek().getLabel();
        return selectedPerson.peek() == null || base.contains(selectedPerson.peek().getLabel())
                ? base : base + " · " + selectedPerson.peek().getLabel();
    }

    /** Validates and returns the selected target without persisting anything. */
    public PensionImportTarget target() {
        // Checks run in a fixed order: person, then portfolio (when not creating), then name (when
        // creating). The first failure marks its field invalid and throws with a short code.
        if (selectedPerson.peek() == null) {
            person.setErrorMessage(i18n("error.person").get());
            person.setInvalid(true);
            throw new PensionImportException("person");
        }
        if (!creating.peek() && selectedPortfolio.peek() == null) {
            portfolio.setErrorMessage(i18n("error.portfolio").get());
            portfolio.setInvalid(true);
            throw new PensionImportException("portfolio");
        }
        if (creating.peek() && name.peek().isBlank()) {
            newName.setErrorMessage(i18n("error.name").get());
            newName.setInvalid(true);
            throw new PensionImportException("name");
        }
        // The portfolio id is null when creating. The name and link flag are always passed. Every
        // value in this group goes along, whatever its problem field.
        return new PensionImportTarget(key, selectedPerson.peek().getId(), creating.peek() ? null : selectedPortfolio.peek().getId(),
                name.peek(), confirmedLink.peek(), values.stream().map(PensionFileValue::value).toList());
    }
}
