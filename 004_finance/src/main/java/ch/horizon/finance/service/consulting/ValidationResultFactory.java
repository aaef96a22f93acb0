/*
 * Builds validation reports for financial projections as lists of diagnostics, each with a message
 * key, severity, entity, field, blocking flag and suggested fix. A single projection has its
 * timing sources loaded per projection. A batch has them loaded for all projections at once
 * through paged queries and grouped by projection id. Each report then runs the same fixed
 * sequence: timing warnings, approximation notes, scenario, persona, portfolio and real-estate
 * checks, and finally the required-field errors. Duplicates are removed at the end, keeping the
 * first occurrence, so the order of the steps decides which diagnostic survives.
 */
package ch.horizon.finance.service.consulting;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.finance.domain.cashflow.EmploymentIncomeSearch;
import ch.horizon.finance.domain.cashflow.RecurringStreamSearch;
import ch.horizon.finance.domain.plan.FinancialGoalSearch;
import ch.horizon.finance.dto.consulting.ValidationDiagnostic;
import ch.horizon.finance.dto.consulting.ValidationResult;
import ch.horizon.finance.model.cashflow.CashflowSource;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.tax.TaxClassification;
import ch.horizon.finance.model.tax.TaxDataFinding;
import ch.horizon.finance.service.cashflow.EmploymentIncomeService;
import ch.horizon.finance.service.cashflow.RecurringStreamService;
import ch.horizon.finance.service.plan.FinancialGoalService;
import ch.horizon.finance.service.strategy.RegulatoryConfigurationException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Spring bean with package-private visibility, so only this package can inject and call it. It
 * holds no state besides the three services, so one instance can serve concurrent calls.
 */
@Component
class ValidationResultFactory {

    /**
     * Used in two ways: batch searches over many projection ids in fromProjections, and
     * per-projection lookups in addTimingDiagnostics. The other two services are used the same
     * way.
     */
    private final EmploymentIncomeService employmentIncomeService;
    private final RecurringStreamService recurringStreamService;
    private final FinancialGoalService financialGoalService;

    ValidationResultFactory(
            EmploymentIncomeService employmentIncomeService,
            RecurringStreamService recurringStreamService,
            FinancialGoalService financialGoalService) {
        this.employmentIncomeService = employmentIncomeService;
        this.recurringStreamService = recurringStreamService;
        this.financialGoalService = financialGoalService;
    }

    ValidationResult fromProjection(Projection projection) {
        // Passing null rather than an empty list tells validate to query the timing sources
        // itself; an empty list would skip timing checks.
        return validate(projection, null);
    }

    Map<Long, ValidationResult> fromProjections(List<Projection> projections) {
        // Returns early so no searches run for an empty batch; the returned map is immutable.
        if (projections.isEmpty()) {
            return Map.of();
        }
        // All three searches filter on these ids. A projection that is not saved yet has a null id
        // here, and no source can match it.
        List<Long> projectionIds = projections.stream().map(AbstractBaseEntity::getId).toList();
        // Shared accumulator filled by all three collectTimings calls, so one projection's list
        // ends up holding incomes, then recurring streams, then goals.
        Map<Long, List<CashflowSource>> timingsByProjectionId = new LinkedHashMap<>();
        EmploymentIncomeSearch incomeSearch = new EmploymentIncomeSearch();
        incomeSearch.setProjectionIds(projectionIds);
        incomeSearch.setFetchRelations(true);
        collectTimings(timingsByProjectionId, pageable -> employmentIncomeService.findAllEntities(incomeSearch, pageable));
        RecurringStreamSearch recurringSearch = new RecurringStreamSearch();
        recurringSearch.setProjectionIds(projectionIds);
        recurringSearch.setFetchRelations(true);
        collectTimings(timingsByProjectionId, pageable -> recurringStreamService.findAllEntities(recurringSearch, pageable));
        FinancialGoalSearch goalSearch = new FinancialGoalSearch();
        goalSearch.setProjectionIds(projectionIds);
        goalSearch.setFetchRelations(true);
        collectTimings(timingsByProjectionId, pageable -> financialGoalService.findAllEntities(goalSearch, pageable));
        Map<Long, ValidationResult> result = new LinkedHashMap<>();
        projections.forEach(projection -> result.put(
                projection.getId(),
                validate(projection, timingsByProjectionId.getOrDefault(projection.getId(), List.of()))));
        // The returned map is an immutable copy and keeps no reference to the working map.
        return Map.copyOf(result);
    }

    /**
     * Reads every page the loader yields and files each source under the id of the projection its
     * definition belongs to. Sorting by id keeps the page boundaries stable between queries.
     */
    private void collectTimings(
            Map<Long, List<CashflowSource>> timingsByProjectionId,
            Function<Pageable, Stream<? extends CashflowSource>> loader) {
        int page = 0;
        List<? extends CashflowSource> current;
        do {
            // The post-increment requests page 0 first. The stream is closed before its elements
            // are used, and toList has already copied them into a list.
            try (Stream<? extends CashflowSource> stream = loader.apply(
                    PageRequest.of(page++, 200, Sort.by("id")))) {
                current = stream.toList();
            }
            // The id comes from source.getDefinition().getProjection(), so the search must fetch
            // those relations; the callers set fetchRelations to true.
            current.forEach(source -> timingsByProjectionId
                    .computeIfAbsent(source.getDefinition().getProjection().getId(), ignored -> new ArrayList<>())
                    .add(source));
        } while (current.size() >= 200);
    }

    /**
     * Static helper that returns a new result: a copy of the given diagnostics plus one blocking
     * error carrying exception.issue(). The input result is left as it was, and no deduplication
     * runs, so calling it twice adds the error twice.
     */
    static ValidationResult withMissingRegulatoryConfiguration(ValidationResult validation, RegulatoryConfigurationException exception) {
        List<ValidationDiagnostic> diagnostics = new ArrayList<>(validation.diagnostics());
        diagnostics.add(new ValidationDiagnostic(
                "regulatory.configuration.unavailable",
                ValidationDiagnostic.Severity.ERROR,
                "RegulatoryParameterSet",
                null,
                null,
                true,
                "simulation.validation.regulatory-configuration",
                "simulation.validation.regulatory-configuration.fix",
                exception.issue()));
        return new ValidationResult(diagnostics);
    }

    private ValidationResult validate(Projection projection, List<CashflowSource> cashflowSources) {
        // A null projection yields only this single blocking error; no other check runs. Its last
        // argument is direct German text, not a key.
        if (projection == null) {
            return new ValidationResult(List.of(new ValidationDiagnostic(
                    "projection.validation.missing-projection",
                    ValidationDiagnostic.Severity.ERROR,
                    "Projection",
                    null,
                    null,
                    true,
                    "projection.validation.missing-projection",
                    "Projektion laden oder neu anlegen.")));
        }

        List<ValidationDiagnostic> diagnostics = new ArrayList<>();
        // Null means single-projection mode, so the sources are queried here. The batch path hands
        // over its preloaded list instead.
        if (cashflowSources == null) {
            addTimingDiagnostics(projection, diagnostics);
        } else {
            addTimingWarnings(diagnostics, cashflowSources);
        }
        // Runs after the timing step, so the diagnostics list stays in the order of the overview.
        addProjectionDiagnostics(projection, diagnostics);
        addScenarioDiagnostics(projection, diagnostics);
        addPersonaDiagnostics(projection, diagnostics);
        addPortfolioDiagnostics(projection, diagnostics);

        if (projection.getName() == null || projection.getName().isBlank()) {
            diagnostics.add(toDiagnostic(projection, "projection.validation.no-name"));
        }
        if (projection.getScenario() == null) {
            diagnostics.add(toDiagnostic(projection, "projection.validation.no-scenario"));
        }
        if (projection.getType() == null) {
            diagnostics.add(toDiagnostic(projection, "projection.validation.no-type"));
        }
        if (projection.getSimulationStart() == null) {
            diagnostics.add(toDiagnostic(projection, "projection.validation.no-sim-start"));
        }
        if (projection.getTargetYear() == null) {
            diagnostics.add(toDiagnostic(projection, "projection.validation.no-target-year"));
        } else if (projection.getSimulationStart() != null && projection.getTargetYear() < projection.getSimulationStart().getYear()) {
            diagnostics.add(toDiagnostic(projection, "projection.validation.invalid-target-year"));
        }
        if (projection.getInvolvedPersonas() == null || projection.getInvolvedPersonas().isEmpty()) {
            diagnostics.add(toDiagnostic(projection, "projection.validation.no-personas"));
        }
        if (projection.getPrimaryCashMember() == null) {
            diagnostics.add(toDiagnostic(projection, "projection.validation.no-primary-cash-buffer"));
        }

        // Several checks can raise the same diagnostic; the one added first wins.
        return new ValidationResult(deduplicateDiagnostics(diagnostics));
    }

    /**
     * Adds the same INFO note on approximate tax tariffs for every projection, so each valid
     * report holds at least this one entry.
     */
    private void addProjectionDiagnostics(Projection projection, List<ValidationDiagnostic> diagnostics) {
        if (projection == null) {
            return;
        }
        diagnostics.add(new ValidationDiagnostic(
                "projection.approximation.tax-tariffs",
                ValidationDiagnostic.Severity.INFO,
                "Projection",
                projection.getId(),
                "taxApproximation",
                false,
                "Steuertarife werden im Planungstool näherungsweise modelliert und nicht als amtliche Tarifberechnung ausgewiesen.",
                "Für verbindliche Steuerwerte amtliche Tarife oder kantonale Steuerrechner beiziehen."));
    }

    private void addScenarioDiagnostics(Projection projection, List<ValidationDiagnostic> diagnostics) {
        Scenario scenario = projection.getScenario();
        if (scenario == null) {
            return;
        }
        // The two spread checks are exclusive: a negative value is a blocking error, and a value
        // above 0.0500 is a warning. BigDecimal.compareTo ignores scale, so 0.05 equals the limit
        // and passes, while 0.0501 warns.
        if (scenario.getFxSpread() != null && scenario.getFxSpread().signum() < 0) {
            diagnostics.add(new ValidationDiagnostic(
                    "scenario.validation.invalid-fx-spread",
                    ValidationDiagnostic.Severity.ERROR,
                    "Scenario",
                    scenario.getId(),
                    "fxSpread",
                    true,
                    "FX-Spread darf nicht negativ sein.",
                    "FX-Spread auf 0 oder einen positiven Wert setzen."));
        } else if (scenario.getFxSpread() != null && scenario.getFxSpread().compareTo(new BigDecimal("0.0500")) > 0) {
            diagnostics.add(new ValidationDiagnostic(
                    "scenario.validation.high-fx-spread",
                    ValidationDiagnostic.Severity.WARNING,
                    "Scenario",
                    scenario.getId(),
                    "fxSpread",
                    false,
                    "FX-Spread ist ungewöhnlich hoch und kann Nettoresultate stark verzerren.",
                    "FX-Spread fachlich plausibilisieren oder auf Marktannahmen zurückführen."));
        }
        // Negative inflation and inflation above 15.0000 give non-blocking warnings; exactly 15
        // passes. These bounds use a different scale from the spread limit above.
        if (scenario.getGlobalInflationRate() != null && scenario.getGlobalInflationRate().signum() < 0) {
            diagnostics.add(new ValidationDiagnostic(
                    "scenario.validation.negative-inflation",
                    ValidationDiagnostic.Severity.WARNING,
                    "Scenario",
                    scenario.getId(),
                    "globalInflationRate",
                    false,
                    "Negative Inflation ist als Langfristszenario ungewöhnlich und sollte bewusst begründet werden.",
                    "Inflationsannahme fachlich plausibilisieren."));
        } else if (scenario.getGlobalInflationRate() != null && scenario.getGlobalInflationRate().compareTo(new BigDecimal("15.0000")) > 0) {
            diagnostics.add(new ValidationDiagnostic(
                    "scenario.validation.extreme-inflation",
                    ValidationDiagnostic.Severity.WARNING,
                    "Scenario",
                    scenario.getId(),
                    "globalInflationRate",
                    false,
                    "Inflationsannahme ist extrem hoch und kann Langfristresultate dominieren.",
                    "Extremszenario ausdrücklich kennzeichnen oder Inflationsrate reduzieren."));
        }
        // A negative cash interest rate only warns, while a negative debit rate below is a
        // blocking error.
        if (scenario.getCashInterestRate() != null && scenario.getCashInterestRate().signum() < 0) {
            diagnostics.add(new ValidationDiagnostic(
                    "scenario.validation.negative-cash-interest",
                    ValidationDiagnostic.Severity.WARNING,
                    "Scenario",
                    scenario.getId(),
                    "cashInterestRate",
                    false,
                    "Negativer Guthabenzins ist möglich, sollte aber als bewusste Annahme geprüft werden.",
                    "Guthabenzins plausibilisieren oder auf Standardszenario zurücksetzen."));
        }
        if (scenario.getDebitInterestRate() != null && scenario.getDebitInterestRate().signum() < 0) {
            diagnostics.add(new ValidationDiagnostic(
                    "scenario.validation.invalid-debit-interest",
                    ValidationDiagnostic.Severity.ERROR,
                    "Scenario",
                    scenario.getId(),
                    "debitInterestRate",
                    true,
                    "Sollzins darf nicht negativ sein.",
                    "Sollzins auf 0 oder einen positiven Wert setzen."));
        }
        // Runs only when both currencies are set, so a missing currency never produces this note.
        // Currencies are compared with != (reference comparison), not equals.
        if (projection.getBaseCurrency() != null
                && scenario.getCurrency() != null
                && projection.getBaseCurrency() != scenario.getCurrency()) {
            diagnostics.add(new ValidationDiagnostic(
                    "scenario.approximation.fx-conversion",
                    ValidationDiagnostic.Severity.INFO,
                    "Scenario",
                    scenario.getId(),
                    "currency",
                    false,
                    "Szenariowährung und Basiswährung der Projektion weichen voneinander ab; FX-Umrechnungen laufen standardmässig über Planungslogik.",
                    "Für steuerliche oder buchhalterische Auswertungen amtliche ESTV-Kurse separat vorgeben."));
        }
    }

    private void addPersonaDiagnostics(Projection projection, List<ValidationDiagnostic> diagnostics) {
        if (projection.getInvolvedPersonas() == null) {
            return;
        }
        // Null personas and personas without tax data are skipped silently; the persona list
        // itself is checked for emptiness later in validate.
        for (Persona persona : projection.getInvolvedPersonas()) {
            if (persona == null || persona.getTaxData() == null) {
                continue;
            }
            // Created anew for each persona, so a field is reported once per persona, keeping the
            // first finding. The same field on two personas gives two diagnostics.
            HashSet<String> addedFields = new HashSet<>();
            for (TaxDataFinding finding : persona.getTaxData().validationFindings()) {
                if (!addedFields.add(finding.field())) {
                    continue;
                }
                diagnostics.add(new ValidationDiagnostic(
                        finding.messageKey(),
                        ValidationDiagnostic.Severity.WARNING,
                        "Persona",
                        persona.getId(),
                        finding.field(),
                        false,
                        finding.messageKey(),
                        finding.fixKey()));
            }
        }
    }

    private void addPortfolioDiagnostics(Projection projection, List<ValidationDiagnostic> diagnostics) {
        if (projection.getPrimaryCashMember() != null && projection.getPrimaryCashMember().getPortfolio() != null) {
            ProjectionPortfolio primaryCashMember = projection.getPrimaryCashMember();
            // A null classification also differs from PRIVATE_ASSETS and so triggers the warning.
            if (primaryCashMember.getPortfolio().getTaxClassification() != TaxClassification.PRIVATE_ASSETS) {
                diagnostics.add(new ValidationDiagnostic(
                        "projection.validation.primary-cash-tax-classification",
                        ValidationDiagnostic.Severity.WARNING,
                        "ProjectionPortfolio",
                        primaryCashMember.getId(),
                        "primaryCashMember",
                        false,
                        "Das primäre Cash-Konto ist nicht als freies Privatvermögen klassifiziert.",
                        "Primäres Liquiditätskonto als PRIVATE_ASSETS prüfen."));
            }
            if (projection.getBaseCurrency() != null
                    && primaryCashMember.getPortfolio().getCurrency() != null
                    && projection.getBaseCurrency() != primaryCashMember.getPortfolio().getCurrency()) {
                diagnostics.add(new ValidationDiagnostic(
                        "projection.approximation.primary-cash-fx",
                        ValidationDiagnostic.Severity.WARNING,
                        "ProjectionPortfolio",
                        primaryCashMember.getId(),
                        "primaryCashMember",
                        false,
                        "Das primäre Cash-Konto ist nicht in der Basiswährung geführt; Liquidität hängt damit direkt von FX-Annahmen ab.",
                        "Primäres Cash-Konto in Basiswährung führen oder FX-Quelle bewusst definieren."));
            }
        }
        // Without a member list, the member-level checks are skipped, but real-estate checks still
        // run before returning.
        if (projection.getMembers() == null) {
            addRealEstateDiagnostics(projection, diagnostics);
            return;
        }
        // Gives one INFO note for the whole projection, however many members are in a foreign
        // currency. With no base currency it never matches.
        boolean hasForeignCurrencyMember = projection.getMembers().stream()
                .filter(member -> member != null && member.getPortfolio() != null)
                .anyMatch(member -> projection.getBaseCurrency() != null
                        && member.getPortfolio().getCurrency() != null
                        && projection.getBaseCurrency() != member.getPortfolio().getCurrency());
        if (hasForeignCurrencyMember) {
            diagnostics.add(new ValidationDiagnostic(
                    "projection.approximation.member-fx",
                    ValidationDiagnostic.Severity.INFO,
                    "Projection",
                    projection.getId(),
                    "baseCurrency",
                    false,
                    "Mindestens ein Portfolio ist in Fremdwährung geführt; Vergleiche in Basiswährung hängen damit von der FX-Logik ab.",
                    "Für Compliance-nahe Auswertungen offizielle Kurse oder separate FX-Validierung verwenden."));
        }
        // Either of the two qualified pension classifications is enough for the single
        // capital-withdrawal note.
        boolean hasQualifiedPensionAssets = projection.getMembers().stream()
                .filter(member -> member != null && member.getPortfolio() != null)
                .anyMatch(member -> {
                    TaxClassification taxClassification = member.getPortfolio().getTaxClassification();
                    return taxClassification == TaxClassification.QUALIFIED_PENSION_PLAN
                            || taxClassification == TaxClassification.QUALIFIED_PENSION_PLAN_3A;
                });
        if (hasQualifiedPensionAssets) {
            diagnostics.add(new ValidationDiagnostic(
                    "projection.approximation.capital-withdrawal-tax",
                    ValidationDiagnostic.Severity.INFO,
                    "Projection",
                    projection.getId(),
                    "capitalWithdrawalTax",
                    false,
                    "Kapitalbezugssteuern werden im Planungstool nur näherungsweise modelliert und nicht kantonal veranlagt.",
                    "Für effektive Bezugsplanung kantonale Bezugssteuer separat prüfen."));
        }
        addRealEstateDiagnostics(projection, diagnostics);
    }

    private void addRealEstateDiagnostics(Projection projection, List<ValidationDiagnostic> diagnostics) {
        if (projection.getRealEstates() == null || projection.getRealEstates().isEmpty()) {
            return;
        }
        // A planned sale age of 0 or null counts as no planned sale; any positive age triggers the
        // single note, whatever the number of properties.
        boolean hasPlannedSale = projection.getRealEstates().stream()
                .filter(Objects::nonNull)
                .map(ProjectionRealEstate::getPlannedSaleAge)
                .anyMatch(age -> age != null && age > 0);
        if (hasPlannedSale) {
            diagnostics.add(new ValidationDiagnostic(
                    "projection.approximation.real-estate-capital-gains-tax",
                    ValidationDiagnostic.Severity.INFO,
                    "Projection",
                    projection.getId(),
                    "realEstateSaleTax",
                    false,
                    "Grundstückgewinnsteuern bei geplanten Immobilienverkäufen werden nur indikativ modelliert.",
                    "Für Verkaufsentscheide kantonale Grundstückgewinnsteuer separat validieren."));
        }
    }

    private void addTimingDiagnostics(Projection projection, List<ValidationDiagnostic> diagnostics) {
        // An unsaved projection has no id to query by, so it gets no timing warnings here.
        if (projection.getId() == null) {
            return;
        }
        addTimingWarnings(diagnostics, employmentIncomeService.findAllByProjection(projection.getId()));
        addTimingWarnings(diagnostics, recurringStreamService.findAllByProjection(projection.getId()));
        addTimingWarnings(diagnostics, financialGoalService.findAllByProjection(projection.getId()));
    }

    /**
     * Each warning text from Timing.validate() becomes its own non-blocking diagnostic. The
     * runtime class name of the source is used as the entity type.
     */
    private void addTimingWarnings(List<ValidationDiagnostic> diagnostics, List<? extends CashflowSource> cashflowSources) {
        for (CashflowSource cashflowSource : cashflowSources) {
            if (cashflowSource == null || cashflowSource.getTiming() == null) {
                continue;
            }
            for (String warning : cashflowSource.getTiming().validate()) {
                // Sources linked to retirement may lack the DATE start or end date those two
                // warnings ask for, so only those warnings are dropped; other timing warnings for
                // them are kept.
                if (cashflowSource.isLinkedToRetirement() && isDateBoundaryWarning(warning)) {
                    continue;
                }
                diagnostics.add(new ValidationDiagnostic(
                        "timing.validation.generic",
                        ValidationDiagnostic.Severity.WARNING,
                        cashflowSource.getClass().getSimpleName(),
                        cashflowSource.getId(),
                        "timing",
                        false,
                        warning,
                        warning));
            }
        }
    }

    /**
     * Matches only two exact German texts, one for a DATE start trigger without a start date and
     * one for a DATE end trigger without an end date. If the wording in Timing.validate() changes,
     * the filter stops working and the warnings come back.
     */
    private boolean isDateBoundaryWarning(String warning) {
        if (warning == null) {
            return false;
        }
        return "Starttrigger DATE benötigt ein Startdatum.".equals(warning)
                || "Endtrigger DATE benötigt ein Enddatum.".equals(warning);
    }

    /**
     * Every required-field finding is a blocking ERROR on the projection; the field and fix come
     * from the two switches below.
     */
    private ValidationDiagnostic toDiagnostic(Projection projection, String messageKey) {
        return new ValidationDiagnostic(
                messageKey,
                ValidationDiagnostic.Severity.ERROR,
                "Projection",
                projection.getId(),
                resolveField(messageKey),
                true,
                messageKey,
                resolveSuggestedFix(messageKey));
    }

    /**
     * Null entries are dropped, the insertion order is kept, and the returned list is immutable.
     */
    private List<ValidationDiagnostic> deduplicateDiagnostics(List<ValidationDiagnostic> diagnostics) {
        if (diagnostics == null || diagnostics.isEmpty()) {
            return List.of();
        }
        Map<String, ValidationDiagnostic> uniqueDiagnostics = new LinkedHashMap<>();
        for (ValidationDiagnostic diagnostic : diagnostics) {
            if (diagnostic == null) {
                continue;
            }
            uniqueDiagnostics.putIfAbsent(deduplicationKey(diagnostic), diagnostic);
        }
        return List.copyOf(uniqueDiagnostics.values());
    }

    /**
     * Message text and suggested fix are not part of the key. A timing warning carries its text as
     * the message key, so two different warnings from the same source stay apart. Null parts become
     * the text "null".
     */
    private String deduplicationKey(ValidationDiagnostic diagnostic) {
        // For example, a missing name on projection 42 gives
        // "projection.validation.no-name|ERROR|true|Projection|42|name".
        return String.join(
                "|",
                String.valueOf(diagnostic.messageKey()),
                String.valueOf(diagnostic.severity()),
                String.valueOf(diagnostic.blocking()),
                String.valueOf(diagnostic.entityType()),
                String.valueOf(diagnostic.entityId()),
                String.valueOf(diagnostic.field()));
    }

    /**
     * Must list every key that toDiagnostic receives; a new required-field check that is missing
     * here gets a null field.
     */
    private String resolveField(String messageKey) {
        return switch (messageKey) {
            case "projection.validation.no-name" -> "name";
            case "projection.validation.no-scenario" -> "scenario";
            case "projection.validation.no-type" -> "type";
            case "projection.validation.no-sim-start" -> "simulationStart";
            case "projection.validation.no-target-year", "projection.validation.invalid-target-year" -> "targetYear";
            case "projection.validation.no-personas" -> "involvedPersonas";
            case "projection.validation.no-primary-cash-buffer" -> "primaryCashMember";
            default -> null;
        };
    }

    /**
     * Has to be kept in step with resolveField; a key that is not listed falls back to the generic
     * text asking to check the input data.
     */
    private String resolveSuggestedFix(String messageKey) {
        return switch (messageKey) {
            case "projection.validation.no-name" -> "Einen Projektnamen setzen.";
            case "projection.validation.no-scenario" -> "Ein Marktszenario auswählen.";
            case "projection.validation.no-type" -> "Einen Projektionstyp definieren.";
            case "projection.validation.no-sim-start" -> "Einen Simulationsstart definieren.";
            case "projection.validation.no-target-year" -> "Ein Zieljahr für die Planung setzen.";
            case "projection.validation.invalid-target-year" -> "Zieljahr auf oder nach dem Simulationsstart setzen.";
            case "projection.validation.no-personas" -> "Mindestens eine Persona mit der Projektion verknüpfen.";
            case "projection.validation.no-primary-cash-buffer" -> "Ein primäres Cash-Konto für Entnahmen definieren.";
            default -> "Eingabedaten prüfen.";
        };
    }
}
