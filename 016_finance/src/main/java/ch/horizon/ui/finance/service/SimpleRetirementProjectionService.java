/*
 * Builds an in-memory retirement projection from one persona, a chosen set of portfolios and a
 * scenario template, then either describes it (preview) or also runs it through the consulting
 * engine and reports the outcome (run). Both entry points share the same steps in the same order:
 * validateRequest, load the persona, the portfolios and the scenario template, then
 * createPreviewProjection, which copies the persona and scenario and adds one member per portfolio
 * plus a cash member. Every object built here gets a negative id and is never persisted, and the
 * projection is flagged transient. After a run, normalizeAggregateSnapshots rewrites each
 * snapshot's net worth in the base currency, and buildMetadata turns the projection and the
 * optional result into the display records. The load methods at the top supply the lists that
 * callers pick request ids from.
 */
package ch.horizon.ui.finance.service;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.domain.persona.PersonaSearch;
import ch.horizon.finance.domain.portfolio.PortfolioSearch;
import ch.horizon.finance.domain.simulation.ScenarioSearch;
import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionType;
import ch.horizon.finance.model.projection.WithdrawalStrategyParameters;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.simulation.ScenarioAssetParameter;
import ch.horizon.finance.model.simulation.ScenarioCategory;
import ch.horizon.finance.service.consulting.ConsultingEngineFacade;
import ch.horizon.finance.service.persona.PersonaService;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.finance.service.portfolio.PortfolioSnapshotService;
import ch.horizon.finance.service.projection.ProjectionPortfolioService;
import ch.horizon.finance.service.simulation.FxEngine;
import ch.horizon.finance.service.simulation.ScenarioService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Clock;
import java.time.LocalDate;
import java.time.Period;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stateless apart from its injected collaborators; the Clock fixes "today" for the age check, the
 * simulation start and the current-age calculation.
 */
@Service
public class SimpleRetirementProjectionService {

    /**
     * Fixed negative ids for the objects built here. The helper methods below also hand out only
     * negative ids, so any id below zero marks an in-memory object.
     */
    private static final long SYNTHETIC_PROJECTION_ID = -1L;
    private static final long SYNTHETIC_SCENARIO_ID = -2L;
    private static final long SYNTHETIC_CASH_PORTFOLIO_ID = -3L;
    private static final long SYNTHETIC_CASH_MEMBER_ID = -4L;
    /**
     * Member ids are -(offset + |portfolio id|); for example, portfolio 42 becomes member -10042.
     */
    private static final long SYNTHETIC_PORTFOLIO_MEMBER_OFFSET = 10_000L;

    private final PersonaService personaService;
    private final PortfolioService portfolioService;
    private final PortfolioSnapshotService portfolioSnapshotService;
    private final ScenarioService scenarioService;
    private final ProjectionPortfolioService projectionPortfolioService;
    private final ConsultingEngineFacade consultingEngineFacade;
    private final FxEngine fxEngine;
    private final Clock clock;

    public SimpleRetirementProjectionService(
            PersonaService personaService,
            PortfolioService portfolioService,
            PortfolioSnapshotService portfolioSnapshotService,
            ScenarioService scenarioService,
            ProjectionPortfolioService projectionPortfolioService,
            ConsultingEngineFacade consultingEngineFacade,
            FxEngine fxEngine,
            Clock clock) {
        this.personaService = personaService;
        this.portfolioService = portfolioService;
        this.portfolioSnapshotService = portfolioSnapshotService;
        this.scenarioService = scenarioService;
        this.projectionPortfolioService = projectionPortfolioService;
        this.consultingEngineFacade = consultingEngineFacade;
        this.fxEngine = fxEngine;
        this.clock = clock;
    }

    /**
     * Personas are sorted by first name, ignoring case, with null names last.
     */
    public List<Persona> loadPersonas() {
        return personaService.findAllEntities(new PersonaSearch()).stream()
            .sorted(Comparator.comparing(Persona::getFirstName, Comparator.nullsLast(String::compareToIgnoreCase)))
            .toList();
    }

    /**
     * Allocations and personas are fetched eagerly because hasValidAssetAllocation and
     * assetAllocation later read the allocations. loadSelectedPortfolios also goes through this
     * method, so the sort order decides member order and therefore which cash account becomes
     * primary.
     */
    public List<Portfolio> loadPortfolios() {
        PortfolioSearch search = new PortfolioSearch();
        search.setFetchAssetAllocations(true);
        search.setFetchPersonas(true);
        return portfolioService.findAllEntities(search).stream()
            .sorted(Comparator.comparing(Portfolio::getName, Comparator.nullsLast(String::compareToIgnoreCase)))
            .toList();
    }

    /**
     * Maps each portfolio id to the amount of its latest snapshot, using zero for a missing
     * amount. Portfolios without an id are left out, and snapshots without a portfolio id are
     * dropped. Collectors.toMap throws IllegalStateException if two snapshots carry the same
     * portfolio id.
     */
    public Map<Long, BigDecimal> loadLatestPortfolioValuesById(List<Portfolio> portfolios) {
        if (portfolios == null || portfolios.isEmpty()) {
            return Map.of();
        }
        List<Long> portfolioIds = portfolios.stream()
            .map(Portfolio::getId)
            .filter(Objects::nonNull)
            .toList();
        // If no portfolio in the list has an id, the snapshot service is never called.
        if (portfolioIds.isEmpty()) {
            return Map.of();
        }
        return portfolioSnapshotService.findLatestSnapshotsForPortfolios(portfolioIds).stream()
            .filter(snapshot -> snapshot.getPortfolio() != null && snapshot.getPortfolio().getId() != null)
            .collect(Collectors.toMap(
                snapshot -> snapshot.getPortfolio().getId(),
                snapshot -> valueOrZero(snapshot.getAmount())
            ));
    }

    public List<Scenario> loadScenarios() {
        ScenarioSearch search = new ScenarioSearch();
        search.setFetchAssetParameters(true);
        return scenarioService.findAllEntities(search).stream()
            .sorted(Comparator.comparing(Scenario::getName, Comparator.nullsLast(String::compareToIgnoreCase)))
            .toList();
    }

    /**
     * Returns the first scenario marked as base case. If none is marked, it falls back to the
     * first list entry, which is the alphabetically first one when the list comes from
     * loadScenarios. For a null or empty list it builds the in-memory default.
     */
    public Scenario defaultScenario(List<Scenario> scenarios) {
        if (scenarios == null || scenarios.isEmpty()) {
            return createDefaultScenario();
        }
        return scenarios.stream()
            .filter(Scenario::isBaseCase)
            .findFirst()
            .orElse(scenarios.get(0));
    }

    /**
     * Builds the projection exactly as run does but never simulates it, so the development list in
     * the metadata stays empty.
     */
    @Transactional(readOnly = true)
    public SimpleRetirementProjectionResult.PreviewMetadata preview(SimpleRetirementProjectionRequest request) {
        // Validation must come first, because the later steps dereference personaId, portfolioIds
        // and targetAge without further checks.
        validateRequest(request);

        Persona persona = personaService.getEntity(request.personaId())
            .orElseThrow(() -> new IllegalArgumentException("Persona not found: " + request.personaId()));
        List<Portfolio> portfolios = loadSelectedPortfolios(request.portfolioIds());
        Scenario scenarioTemplate = loadScenarioTemplate(request.scenarioId());
        PreviewBuildResult preview = createPreviewProjection(
            persona,
            portfolios,
            scenarioTemplate,
            request.targetAge(),
            request.inflationRateOverride(),
            request.expectedReturnAdjustment()
        );
        return buildMetadata(preview, null);
    }

    /**
     * Builds the same projection as preview, simulates it, and then overwrites every snapshot's
     * total net worth before the metadata reads the last snapshot.
     */
    @Transactional(readOnly = true)
    public SimpleRetirementProjectionResult run(SimpleRetirementProjectionRequest request) {
        validateRequest(request);

        Persona persona = personaService.getEntity(request.personaId())
            .orElseThrow(() -> new IllegalArgumentException("Persona not found: " + request.personaId()));
        List<Portfolio> portfolios = loadSelectedPortfolios(request.portfolioIds());
        Scenario scenarioTemplate = loadScenarioTemplate(request.scenarioId());
        PreviewBuildResult preview = createPreviewProjection(
            persona,
            portfolios,
            scenarioTemplate,
            request.targetAge(),
            request.inflationRateOverride(),
            request.expectedReturnAdjustment()
        );

        // No second argument is passed to the engine; the projection alone carries the scenario,
        // members and personas.
        SimulationResult simulationResult = consultingEngineFacade.simulateProjection(preview.projection(), null);
        // This must run before buildMetadata, so that the returned result already carries
        // base-currency totals.
        normalizeAggregateSnapshots(simulationResult, preview.projection());
        return new SimpleRetirementProjectionResult(simulationResult, buildMetadata(preview, simulationResult));
    }

    /**
     * The persona needs a birth date. Only years are compared: the target year is the birth year
     * plus targetAge. For example, with targetAge 65 and a birth year Y, the target year is Y+65.
     * The request is accepted if that year is not before the current year, even when the birthday
     * in that year has already passed.
     */
    private PreviewBuildResult createPreviewProjection(Persona persona,
                                                       List<Portfolio> portfolios,
                                                       Scenario scenarioTemplate,
                                                       Integer targetAge,
                                                       BigDecimal inflationRateOverride,
                                                       BigDecimal expectedReturnAdjustment) {
        Persona simulationPersona = portfolioOnlyPersona(persona);
        int targetYear = persona.getBirthDate().plusYears(targetAge).getYear();
        int currentYear = LocalDate.now(clock).getYear();
        if (targetYear < currentYear) {
            throw new IllegalArgumentException("Target age must be in the future.");
        }

        Projection preview = new Projection();
        preview.setId(SYNTHETIC_PROJECTION_ID);
        preview.setTransient(true);
        preview.setName("Altersprojektion Vorschau");
        preview.setDescription("Temporäre Light-Hochrechnung");
        // The scenario is always a copy, so the override and the return adjustment never touch the
        // loaded entity.
        preview.setScenario(copyScenario(scenarioTemplate, inflationRateOverride, expectedReturnAdjustment));
        preview.setType(ProjectionType.RETIREMENT);
        // The base currency follows the scenario currency and falls back to CHF. copyScenario
        // already fills in CHF, so the fallback only acts as a guard.
        preview.setBaseCurrency(preview.getScenario().getCurrency() != null ? preview.getScenario().getCurrency() : Currency.CHF);
        preview.setInflationAdjustedOutput(true);
        preview.setWithdrawalParameters(new WithdrawalStrategyParameters());
        preview.setSimulationStart(LocalDate.now(clock));
        preview.setTargetYear(targetYear);
        // Life expectancy is set to the target age, so the simulated horizon ends at the requested
        // age.
        preview.setLifeExpectancy(targetAge);

        preview.getInvolvedPersonas().add(simulationPersona);

        // Each member comes from ProjectionPortfolioService, then gets a synthetic id and is
        // re-pointed at this projection and at the copied persona, not at the stored one.
        for (Portfolio portfolio : portfolios) {
            ProjectionPortfolio member = projectionPortfolioService.createPortfolio(preview, portfolio);
            member.setId(syntheticPortfolioMemberId(portfolio.getId()));
            member.setProjection(preview);
            member.setPersona(simulationPersona);
            preview.getMembers().add(member);
        }

        // The primary cash member is the first member whose portfolio is a cash account, in
        // portfolio-name order. If there is none, a zero-valued cash line in the base currency is
        // appended, and the flag is recorded so the metadata can mark it.
        ProjectionPortfolio primaryCashMember = resolvePrimaryCashMember(preview);
        boolean syntheticCashPortfolioAdded = false;
        if (primaryCashMember == null) {
            primaryCashMember = syntheticCashMember(preview, simulationPersona);
            preview.getMembers().add(primaryCashMember);
            syntheticCashPortfolioAdded = true;
        }
        preview.setPrimaryCashMember(primaryCashMember);
        return new PreviewBuildResult(preview, targetAge, syntheticCashPortfolioAdded);
    }

    /**
     * Copies only the listed fields into a fresh Persona with a negative id. The tax multiplier is
     * set to zero, and associations of the source persona are not carried over, so the simulation
     * works from the selected portfolios alone.
     */
    private Persona portfolioOnlyPersona(Persona source) {
        Persona copy = new Persona();
        copy.setId(syntheticId(source.getId()));
        copy.setFirstName(source.getFirstName());
        copy.setBirthDate(source.getBirthDate());
        copy.setGender(source.getGender());
        copy.setCivilStatus(source.getCivilStatus());
        copy.setRetirementMode(source.getRetirementMode());
        copy.setTargetRetirementAge(source.getTargetRetirementAge());
        copy.setSelfEmployed(source.isSelfEmployed());
        copy.setTaxMultiplier(BigDecimal.ZERO);
        return copy;
    }

    /**
     * Gathers everything the display needs. With a null simulation result, the development list is
     * empty while the basis, warnings and assumptions are still filled in. Asset assumptions are
     * sorted by asset class name, with a null class sorted as an empty string.
     */
    private SimpleRetirementProjectionResult.PreviewMetadata buildMetadata(PreviewBuildResult preview, SimulationResult simulationResult) {
        Projection projection = preview.projection();
        Scenario scenario = projection.getScenario();
        List<SimpleRetirementProjectionResult.PortfolioBasis> portfolioBasis = portfolioBasis(preview);
        List<SimpleRetirementProjectionResult.PortfolioDevelopment> portfolioDevelopments = portfolioDevelopments(preview, simulationResult);
        List<SimpleRetirementProjectionResult.PortfolioAssetClassWarning> assetClassWarnings = assetClassWarnings(projection);
        List<SimpleRetirementProjectionResult.AssetAssumption> assetAssumptions = scenario.getAssetParameters().stream()
            .sorted(Comparator.comparing(parameter -> parameter.getAssetClass() != null ? parameter.getAssetClass().name() : ""))
            .map(parameter -> new SimpleRetirementProjectionResult.AssetAssumption(
                parameter.getAssetClass(),
                valueOrZero(parameter.getExpectedReturn()),
                valueOrZero(parameter.getVolatility()),
                valueOrZero(parameter.getDividendYield())
            ))
            .toList();

        return new SimpleRetirementProjectionResult.PreviewMetadata(
            personaName(projection),
            currentAge(projection),
            projection.getSimulationStart(),
            projection.getTargetYear(),
            preview.targetAge(),
            scenario.getName(),
            valueOrZero(scenario.getGlobalInflationRate()),
            valueOrZero(scenario.getCashInterestRate()),
            scenario.getDebitInterestRate() != null ? scenario.getDebitInterestRate() : BigDecimal.ZERO,
            projection.getBaseCurrency() != null ? projection.getBaseCurrency() : Currency.CHF,
            projection.isInflationAdjustedOutput(),
            preview.syntheticCashPortfolioAdded(),
            portfolioBasis,
            portfolioDevelopments,
            assetClassWarnings,
            assetAssumptions
        );
    }

    /**
     * Uses the first involved persona, which is the copy added in createPreviewProjection. "-" is
     * returned only if the set is empty.
     */
    private String personaName(Projection projection) {
        return projection.getInvolvedPersonas().stream()
            .findFirst()
            .map(Persona::getLabel)
            .orElse("-");
    }

    /**
     * Counts full years from birth date to today, so someone one day short of a birthday still has
     * the lower age.
     */
    private Integer currentAge(Projection projection) {
        return projection.getInvolvedPersonas().stream()
            .findFirst()
            .map(Persona::getBirthDate)
            .map(birthDate -> Period.between(birthDate, LocalDate.now(clock)).getYears())
            .orElse(null);
    }

    /**
     * Each member's start value is converted to the base currency at the simulation start. Its
     * share is that value times 100 divided by the total, rounded to 2 places. For example, 30000
     * and 10000 in base currency give 75.00 and 25.00. If the total is zero or negative, every
     * share is zero.
     */
    private List<SimpleRetirementProjectionResult.PortfolioBasis> portfolioBasis(PreviewBuildResult preview) {
        Projection projection = preview.projection();
        Currency baseCurrency = projection.getBaseCurrency() != null ? projection.getBaseCurrency() : Currency.CHF;
        BigDecimal totalStartValue = projection.getMembers().stream()
            .map(member -> convertToBaseCurrency(
                valueOrZero(member.getCalculatedStartValue()),
                portfolioCurrency(member),
                baseCurrency,
                projection,
                projection.getSimulationStart()
            ))
            .reduce(BigDecimal.ZERO, BigDecimal::add);

        return projection.getMembers().stream()
            .sorted(Comparator.comparing(member -> member.getPortfolio() != null && member.getPortfolio().getName() != null
                ? member.getPortfolio().getName()
                : ""))
            .map(member -> {
                BigDecimal startValue = valueOrZero(member.getCalculatedStartValue());
                BigDecimal startValueInBase = convertToBaseCurrency(
                    startValue,
                    portfolioCurrency(member),
                    baseCurrency,
                    projection,
                    projection.getSimulationStart()
                );
                BigDecimal share = totalStartValue.signum() > 0
                    ? startValueInBase.multiply(BigDecimal.valueOf(100)).divide(totalStartValue, 2, RoundingMode.HALF_UP)
                    : BigDecimal.ZERO;
                // Only the cash line created by syntheticCashMember counts as synthetic; a real
                // cash account that became primary does not.
                boolean syntheticCashPortfolio = preview.syntheticCashPortfolioAdded()
                    && projection.getPrimaryCashMember() != null
                    && Objects.equals(projection.getPrimaryCashMember().getId(), member.getId());
                return new SimpleRetirementProjectionResult.PortfolioBasis(
                    member.getId(),
                    member.getPortfolio() != null ? member.getPortfolio().getName() : "-",
                    member.getPortfolio() != null ? member.getPortfolio().getType() : null,
                    portfolioCurrency(member),
                    startValue,
                    startValueInBase,
                    share,
                    valueOrZero(scenarioService.resolveEffectiveReturn(member, projection.getScenario())),
                    valueOrZero(scenarioService.getEffectiveDividendYield(member.getPortfolio(), projection.getScenario())),
                    member.getPortfolio() != null
                        && member.getPortfolio().getType() != PortfolioType.CASH_ACCOUNT
                        && !hasValidAssetAllocation(member.getPortfolio()),
                    syntheticCashPortfolio,
                    assetAllocation(member.getPortfolio(), syntheticCashPortfolio)
                );
            })
            .sorted(Comparator.comparing(SimpleRetirementProjectionResult.PortfolioBasis::syntheticCashPortfolio)
                .thenComparing(SimpleRetirementProjectionResult.PortfolioBasis::name, Comparator.nullsLast(String::compareToIgnoreCase)))
            .toList();
    }

    /**
     * Compares each member's start value with its balance in the last snapshot, looked up by
     * member id. Members missing from that snapshot are skipped. No currency conversion is applied
     * to either value.
     */
    private List<SimpleRetirementProjectionResult.PortfolioDevelopment> portfolioDevelopments(PreviewBuildResult preview, SimulationResult simulationResult) {
        Projection projection = preview.projection();
        SimulationSnapshot last = lastSnapshot(simulationResult);
        if (last == null || last.getPortfolioBalances() == null || last.getPortfolioBalances().isEmpty()) {
            return List.of();
        }
        return projection.getMembers().stream()
            .sorted(Comparator.comparing(member -> member.getPortfolio() != null && member.getPortfolio().getName() != null
                ? member.getPortfolio().getName()
                : ""))
            .filter(member -> last.getPortfolioBalances().containsKey(member.getId()))
            .map(member -> {
                BigDecimal startValue = valueOrZero(member.getCalculatedStartValue());
                BigDecimal endValue = valueOrZero(last.getPortfolioBalances().get(member.getId()));
                BigDecimal change = endValue.subtract(startValue);
                // For example, start 10000 and end 12500 give a change of 2500 and 25.00 percent.
                // A zero or negative start gives 0 percent instead of dividing.
                BigDecimal changePercentage = startValue.signum() > 0
                    ? change.multiply(BigDecimal.valueOf(100))
                        .divide(startValue, 2, RoundingMode.HALF_UP)
                    : BigDecimal.ZERO;
                boolean syntheticCashPortfolio = preview.syntheticCashPortfolioAdded()
                    && projection.getPrimaryCashMember() != null
                    && Objects.equals(projection.getPrimaryCashMember().getId(), member.getId());
                return new SimpleRetirementProjectionResult.PortfolioDevelopment(
                    member.getId(),
                    member.getPortfolio() != null ? member.getPortfolio().getName() : "-",
                    member.getPortfolio() != null ? member.getPortfolio().getType() : null,
                    portfolioCurrency(member),
                    startValue,
                    endValue,
                    change,
                    changePercentage,
                    syntheticCashPortfolio
                );
            })
            .sorted(Comparator.comparing(SimpleRetirementProjectionResult.PortfolioDevelopment::syntheticCashPortfolio)
                .thenComparing(SimpleRetirementProjectionResult.PortfolioDevelopment::name, Comparator.nullsLast(String::compareToIgnoreCase)))
            .toList();
    }

    /**
     * Warnings are sorted by portfolio name only, with a null name treated as empty. Members
     * without a portfolio are left out.
     */
    private List<SimpleRetirementProjectionResult.PortfolioAssetClassWarning> assetClassWarnings(Projection projection) {
        return projection.getMembers().stream()
            .filter(member -> member.getPortfolio() != null)
            .filter(member -> member.getPortfolio().getType() != PortfolioType.CASH_ACCOUNT)
            .filter(member -> !hasValidAssetAllocation(member.getPortfolio()))
            .sorted(Comparator.comparing(member -> member.getPortfolio().getName() != null ? member.getPortfolio().getName() : ""))
            .map(member -> new SimpleRetirementProjectionResult.PortfolioAssetClassWarning(
                member.getId(),
                member.getPortfolio().getId(),
                member.getPortfolio().getName() != null ? member.getPortfolio().getName() : "-",
                member.getPortfolio().getType()
            ))
            .toList();
    }

    /**
     * True when at least one entry has an asset class and a percentage above zero. The percentages
     * are not required to add up to any total.
     */
    private boolean hasValidAssetAllocation(Portfolio portfolio) {
        if (portfolio == null || portfolio.getAssetAllocations() == null || portfolio.getAssetAllocations().isEmpty()) {
            return false;
        }
        return portfolio.getAssetAllocations().stream()
            .anyMatch(allocation -> allocation != null
                && allocation.getAssetClass() != null
                && allocation.getPercentage() != null
                && allocation.getPercentage().signum() > 0);
    }

    /**
     * The synthetic cash line gets no slices. A real cash account without allocation entries is
     * shown as 100 percent CASH, and any other portfolio without a valid entry gets an empty list.
     */
    private List<SimpleRetirementProjectionResult.PortfolioAssetSlice> assetAllocation(Portfolio portfolio, boolean syntheticCashPortfolio) {
        if (portfolio == null || syntheticCashPortfolio) {
            return List.of();
        }
        if (hasValidAssetAllocation(portfolio)) {
            // Uses the same entry test as hasValidAssetAllocation, so only the qualifying entries
            // become slices, ordered by asset class name.
            return portfolio.getAssetAllocations().stream()
                .filter(allocation -> allocation != null
                    && allocation.getAssetClass() != null
                    && allocation.getPercentage() != null
                    && allocation.getPercentage().signum() > 0)
                .sorted(Comparator.comparing(allocation -> allocation.getAssetClass().name()))
                .map(allocation -> new SimpleRetirementProjectionResult.PortfolioAssetSlice(allocation.getAssetClass(), allocation.getPercentage()))
                .toList();
        }
        if (portfolio.getType() == PortfolioType.CASH_ACCOUNT) {
            return List.of(new SimpleRetirementProjectionResult.PortfolioAssetSlice(AssetClass.CASH, BigDecimal.valueOf(100)));
        }
        return List.of();
    }

    /**
     * Recomputes each snapshot's total net worth as the clearing balance plus every other member
     * balance, each converted to the base currency at the snapshot's date. The primary cash
     * member's own balance entry is skipped, so the clearing balance stands for it and is not
     * counted twice.
     */
    private void normalizeAggregateSnapshots(SimulationResult simulationResult, Projection projection) {
        if (simulationResult == null || simulationResult.getSnapshots() == null || projection == null) {
            return;
        }
        Currency baseCurrency = projection.getBaseCurrency() != null ? projection.getBaseCurrency() : Currency.CHF;
        // Collectors.toMap throws if two members share an id. Members without an id are excluded,
        // so balances for them fall back to CHF below.
        Map<Long, ProjectionPortfolio> membersById = projection.getMembers().stream()
            .filter(member -> member.getId() != null)
            .collect(Collectors.toMap(ProjectionPortfolio::getId, member -> member));
        ProjectionPortfolio primaryCashMember = projection.getPrimaryCashMember();
        Long primaryCashMemberId = primaryCashMember != null ? primaryCashMember.getId() : null;
        for (SimulationSnapshot snapshot : simulationResult.getSnapshots()) {
            if (snapshot == null) {
                continue;
            }
            // The clearing balance is treated as being in the primary cash member's currency. If
            // there is no primary cash member, CHF is used.
            BigDecimal total = convertToBaseCurrency(
                valueOrZero(snapshot.getClearingBalance()),
                portfolioCurrency(primaryCashMember),
                baseCurrency,
                projection,
                snapshot.getDate()
            );
            if (snapshot.getPortfolioBalances() != null) {
                for (Map.Entry<Long, BigDecimal> entry : snapshot.getPortfolioBalances().entrySet()) {
                    // Null keys are skipped, and so is the primary cash member's key, whose value
                    // the clearing balance already covers.
                    if (entry.getKey() == null || entry.getKey().equals(primaryCashMemberId)) {
                        continue;
                    }
                    // A balance whose id matches no member still counts, with CHF as its currency.
                    ProjectionPortfolio member = membersById.get(entry.getKey());
                    Currency memberCurrency = portfolioCurrency(member);
                    total = total.add(convertToBaseCurrency(
                        valueOrZero(entry.getValue()),
                        memberCurrency,
                        baseCurrency,
                        projection,
                        snapshot.getDate()
                    ));
                }
            }
            snapshot.setTotalNetWorth(total);
        }
    }

    /**
     * A null source currency means "already in base", so the value is returned unconverted. Enum
     * identity is enough for the equality test. Otherwise FxEngine receives the simulation start,
     * the valuation date (the start date if none is given) and the scenario, which carries the FX
     * spread.
     */
    private BigDecimal convertToBaseCurrency(BigDecimal value,
                                             Currency sourceCurrency,
                                             Currency baseCurrency,
                                             Projection projection,
                                             LocalDate date) {
        Currency source = sourceCurrency != null ? sourceCurrency : baseCurrency;
        Currency target = baseCurrency != null ? baseCurrency : Currency.CHF;
        if (source == target) {
            return valueOrZero(value);
        }
        return fxEngine.convert(
            valueOrZero(value),
            source,
            target,
            projection.getSimulationStart(),
            date != null ? date : projection.getSimulationStart(),
            projection.getScenario()
        );
    }

    /**
     * Falls back to CHF whenever the member, its portfolio or the portfolio currency is missing.
     */
    private Currency portfolioCurrency(ProjectionPortfolio member) {
        return member != null
            && member.getPortfolio() != null
            && member.getPortfolio().getCurrency() != null
            ? member.getPortfolio().getCurrency()
            : Currency.CHF;
    }

    /**
     * Returns null for a missing or empty snapshot list, which portfolioDevelopments turns into an
     * empty list.
     */
    private SimulationSnapshot lastSnapshot(SimulationResult simulationResult) {
        if (simulationResult == null
            || simulationResult.getSnapshots() == null
            || simulationResult.getSnapshots().isEmpty()) {
            return null;
        }
        return simulationResult.getSnapshots().get(simulationResult.getSnapshots().size() - 1);
    }

    /**
     * A null id selects the in-memory default scenario; an unknown id fails the request.
     */
    private Scenario loadScenarioTemplate(Long scenarioId) {
        if (scenarioId == null) {
            return createDefaultScenario();
        }
        return scenarioService.getEntity(scenarioId)
            .orElseThrow(() -> new IllegalArgumentException("Scenario not found: " + scenarioId));
    }

    /**
     * Builds a detached copy with a negative id. The inflation override replaces the source rate
     * when present. Missing cash, debit and FX spread values are filled with defaults, so the
     * engine never receives a null for them.
     */
    private Scenario copyScenario(Scenario source,
                                  BigDecimal inflationRateOverride,
                                  BigDecimal expectedReturnAdjustment) {
        Scenario sourceScenario = source != null ? source : createDefaultScenario();
        Scenario copy = new Scenario();
        copy.setId(syntheticId(sourceScenario.getId() != null ? sourceScenario.getId() : SYNTHETIC_SCENARIO_ID));
        copy.setName(sourceScenario.getName() != null ? sourceScenario.getName() : "Light Standard");
        copy.setDescription(sourceScenario.getDescription());
        copy.setCategory(sourceScenario.getCategory());
        copy.setCurrency(sourceScenario.getCurrency() != null ? sourceScenario.getCurrency() : Currency.CHF);
        copy.setBaseCase(sourceScenario.isBaseCase());
        copy.setGlobalInflationRate(inflationRateOverride != null
            ? inflationRateOverride
            : valueOrZero(sourceScenario.getGlobalInflationRate()));
        copy.setCashInterestRate(valueOrZero(sourceScenario.getCashInterestRate()));
        copy.setDebitInterestRate(sourceScenario.getDebitInterestRate() != null
            ? sourceScenario.getDebitInterestRate()
            : new BigDecimal("8.0000"));
        copy.setFxSpread(sourceScenario.getFxSpread() != null
            ? sourceScenario.getFxSpread()
            : new BigDecimal("0.0050"));

        // The index supplies ids for source parameters that have none; for example, the first such
        // parameter gets -10 and the next -11.
        int parameterIndex = 10;
        for (ScenarioAssetParameter parameter : sourceScenario.getAssetParameters()) {
            copy.getAssetParameters().add(copyAssetParameter(copy, parameter, parameterIndex++, expectedReturnAdjustment));
        }
        // A template without asset parameters gets the default set, so the copy is never left
        // without asset classes.
        if (copy.getAssetParameters().isEmpty()) {
            addDefaultAssetParameters(copy);
        }
        return copy;
    }

    private ScenarioAssetParameter copyAssetParameter(Scenario scenario,
                                                      ScenarioAssetParameter source,
                                                      int fallbackIndex,
                                                      BigDecimal expectedReturnAdjustment) {
        ScenarioAssetParameter copy = new ScenarioAssetParameter();
        copy.setId(syntheticId(source.getId() != null ? source.getId() : (long) fallbackIndex));
        copy.setScenario(scenario);
        copy.setAssetClass(source.getAssetClass());
        copy.setExpectedReturn(adjustedExpectedReturn(source, expectedReturnAdjustment));
        copy.setVolatility(valueOrZero(source.getVolatility()));
        copy.setDividendYield(valueOrZero(source.getDividendYield()));
        return copy;
    }

    /**
     * Adds the adjustment to every asset class except CASH and rounds to 4 decimal places. For
     * example, 5.0000 with an adjustment of -1.5 gives 3.5000, while a CASH return stays as it is.
     */
    private BigDecimal adjustedExpectedReturn(ScenarioAssetParameter source, BigDecimal expectedReturnAdjustment) {
        BigDecimal expectedReturn = valueOrZero(source.getExpectedReturn());
        if (expectedReturnAdjustment == null || source.getAssetClass() == AssetClass.CASH) {
            return expectedReturn;
        }
        return expectedReturn.add(expectedReturnAdjustment).setScale(4, RoundingMode.HALF_UP);
    }

    /**
     * Used when no scenario is chosen or none exist. Its id -2 passes through syntheticId
     * unchanged when the scenario is later copied.
     */
    private Scenario createDefaultScenario() {
        Scenario scenario = new Scenario();
        scenario.setId(SYNTHETIC_SCENARIO_ID);
        scenario.setName("Light Standard");
        scenario.setDescription("Temporäres Standardszenario");
        scenario.setCategory(ScenarioCategory.OTHER);
        scenario.setCurrency(Currency.CHF);
        scenario.setGlobalInflationRate(new BigDecimal("1.0000"));
        scenario.setCashInterestRate(new BigDecimal("0.5000"));
        scenario.setDebitInterestRate(new BigDecimal("8.0000"));
        scenario.setFxSpread(new BigDecimal("0.0050"));

        addDefaultAssetParameters(scenario);
        return scenario;
    }

    /**
     * The three strings per class are parsed in the order expected return, volatility, dividend
     * yield.
     */
    private void addDefaultAssetParameters(Scenario scenario) {
        addDefaultAssetParameter(scenario, AssetClass.CASH, "0.5000", "0.0000", "0.0000");
        addDefaultAssetParameter(scenario, AssetClass.FIXED_INCOME, "2.0000", "5.0000", "1.0000");
        addDefaultAssetParameter(scenario, AssetClass.EQUITIES, "5.0000", "16.0000", "1.5000");
        addDefaultAssetParameter(scenario, AssetClass.ETF, "5.0000", "16.0000", "1.5000");
        addDefaultAssetParameter(scenario, AssetClass.ROBO_ADVISOR, "4.0000", "12.0000", "1.2000");
        addDefaultAssetParameter(scenario, AssetClass.ASSET_MANAGEMENT, "4.0000", "12.0000", "1.2000");
        addDefaultAssetParameter(scenario, AssetClass.REAL_ESTATE, "3.0000", "8.0000", "1.0000");
        addDefaultAssetParameter(scenario, AssetClass.COMMODITIES, "2.5000", "15.0000", "0.0000");
        addDefaultAssetParameter(scenario, AssetClass.CRYPTO, "7.0000", "60.0000", "0.0000");
    }

    private void addDefaultAssetParameter(Scenario scenario, AssetClass assetClass, String expectedReturn, String volatility, String dividendYield) {
        ScenarioAssetParameter parameter = new ScenarioAssetParameter();
        // Ids follow list size: the first parameter added to an empty list gets -10, and the ninth
        // gets -18.
        parameter.setId(syntheticId((long) scenario.getAssetParameters().size() + 10));
        parameter.setScenario(scenario);
        parameter.setAssetClass(assetClass);
        parameter.setExpectedReturn(new BigDecimal(expectedReturn));
        parameter.setVolatility(new BigDecimal(volatility));
        parameter.setDividendYield(new BigDecimal(dividendYield));
        scenario.getAssetParameters().add(parameter);
    }

    /**
     * Zero-valued cash line in the projection's base currency, so the projection always has a
     * primary cash member even when no cash account was selected. It uses the fixed ids -3 and -4.
     */
    private ProjectionPortfolio syntheticCashMember(Projection projection, Persona persona) {
        Portfolio cashPortfolio = new Portfolio();
        cashPortfolio.setId(SYNTHETIC_CASH_PORTFOLIO_ID);
        cashPortfolio.setName("Interne Kontozeile");
        cashPortfolio.setType(PortfolioType.CASH_ACCOUNT);
        cashPortfolio.setCurrency(projection.getBaseCurrency());

        ProjectionPortfolio member = new ProjectionPortfolio();
        member.setId(SYNTHETIC_CASH_MEMBER_ID);
        member.setProjection(projection);
        member.setPortfolio(cashPortfolio);
        member.setPersona(persona);
        member.setCalculatedStartValue(BigDecimal.ZERO);
        return member;
    }

    private ProjectionPortfolio resolvePrimaryCashMember(Projection projection) {
        return projection.getMembers().stream()
            .filter(member -> member.getPortfolio() != null
                && member.getPortfolio().getType() == PortfolioType.CASH_ACCOUNT)
            .findFirst()
            .orElse(null);
    }

    /**
     * Maps any id to the negative of its absolute value, and null to -1. For example, both 7 and
     * -7 become -7.
     */
    private Long syntheticId(Long sourceId) {
        long id = sourceId != null ? Math.abs(sourceId) : 1L;
        return -id;
    }

    private Long syntheticPortfolioMemberId(Long portfolioId) {
        long id = portfolioId != null ? Math.abs(portfolioId) : 1L;
        return -(SYNTHETIC_PORTFOLIO_MEMBER_OFFSET + id);
    }

    private BigDecimal valueOrZero(BigDecimal value) {
        return value != null ? value : BigDecimal.ZERO;
    }

    /**
     * The requested ids are de-duplicated through a set before counting. For example, [3, 7, 7]
     * becomes {3, 7}, and if only 3 is found, 1 ≠ 2 and the request fails. The search loads all
     * portfolios and filters them in memory.
     */
    private List<Portfolio> loadSelectedPortfolios(List<Long> portfolioIds) {
        Set<Long> selectedIds = portfolioIds != null ? new HashSet<>(portfolioIds) : Set.of();
        List<Portfolio> portfolios = loadPortfolios().stream()
            .filter(portfolio -> selectedIds.contains(portfolio.getId()))
            .toList();
        if (portfolios.size() != selectedIds.size()) {
            throw new IllegalArgumentException("One or more selected portfolios could not be found.");
        }
        return portfolios;
    }

    /**
     * Rejects a missing request, a missing persona id or an empty portfolio list. It also rejects
     * a target age outside 1 to 130 inclusive, and an inflation override outside -5 to 15
     * inclusive when one is given.
     */
    private void validateRequest(SimpleRetirementProjectionRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("Projection request is required.");
        }
        if (request.personaId() == null) {
            throw new IllegalArgumentException("Persona is required.");
        }
        if (request.portfolioIds() == null || request.portfolioIds().isEmpty()) {
            throw new IllegalArgumentException("At least one portfolio is required.");
        }
        if (request.targetAge() == null || request.targetAge() < 1 || request.targetAge() > 130) {
            throw new IllegalArgumentException("Target age must be between 1 and 130.");
        }
        if (request.inflationRateOverride() != null
            && (request.inflationRateOverride().compareTo(new BigDecimal("-5.0000")) < 0
            || request.inflationRateOverride().compareTo(new BigDecimal("15.0000")) > 0)) {
            throw new IllegalArgumentException("Inflation override must be between -5 and 15 percent.");
        }
    }

    /**
     * Carries the built projection to buildMetadata, together with the requested target age and
     * whether a synthetic cash line was appended.
     */
    private record PreviewBuildResult(Projection projection, Integer targetAge, boolean syntheticCashPortfolioAdded) {
    }
}
