/*
 * Runs the simulation runner over a small hand-built projection: one person, a cash account of
 * 10000, free assets of 40000, zero inflation, interest and FX spread, and a monthly what-if
 * saving of 1000 over the single year 2025. The services are wired by hand, with null for the
 * constructor arguments these runs do without. Tests either pass the projection to run, or build
 * the SimulationInput through the factory, append goals or incomes to its pipeline and call
 * runInternal with a deterministic market provider. One test subclasses TaxEngine to read the tax
 * state just before the annual tax calculation.
 */
package ch.horizon.finance.service.simulation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.dto.simulation.SimulatedGoal;
import ch.horizon.finance.dto.simulation.SimulatedIncome;
import ch.horizon.finance.dto.simulation.SimulatedTargetPortfolio;
import ch.horizon.finance.dto.simulation.SimulatedTiming;
import ch.horizon.finance.dto.simulation.SimulatedUniverse;
import ch.horizon.finance.dto.simulation.SimulationInput;
import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.model.cashflow.CashflowPriority;
import ch.horizon.finance.model.cashflow.StreamCategory;
import ch.horizon.finance.model.pension.RetirementScalingMode;
import ch.horizon.finance.model.persona.CivilStatus;
import ch.horizon.finance.model.persona.Gender;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialGoalType;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.strategy.TimingTriggerType;
import ch.horizon.finance.model.tax.TaxClassification;
import ch.horizon.finance.service.market.DeterministicMarketProvider;
import ch.horizon.finance.service.cashflow.CashflowOrchestratorService;
import ch.horizon.finance.service.strategy.EffectiveParameterResolver;
import ch.horizon.finance.service.strategy.LifecycleEngineService;
import ch.horizon.finance.service.strategy.RegulatoryParameterProvider;
import ch.horizon.finance.service.strategy.WithdrawalStrategyService;
import ch.horizon.finance.service.tax.TaxEngine;
import ch.horizon.finance.service.tax.TaxService;

import io.micrometer.observation.ObservationRegistry;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.core.task.SimpleAsyncTaskExecutor;

class SimulationRunnerTest {

    @Test
    void deterministicRunBooksSavingsAndYearEndContributions() {
        // One TaxService instance feeds the scenario service, lifecycle engine, tax engine and
        // runner, so every part of this run shares it.
        TaxService taxService = new TaxService();
        ScenarioService scenarioService = new ScenarioService(null, null, null, taxService, null);
        CashflowOrchestratorService cashflows = new CashflowOrchestratorService(null, null, null, new FxEngine());
        LifecycleEngineService lifecycle = new LifecycleEngineService(taxService);
        SimulationInputFactory inputs = new SimulationInputFactory(
                new SimulationMemberFactory(new EffectiveParameterResolver(scenarioService)), cashflows,
                null, null, null, lifecycle, new RegulatoryParameterProvider(), Optional::empty, null);
        // Kept in a local so the Monte Carlo part below can change maxConcurrency and read
        // maxIterations on the very instance the runner was given.
        SimulationExecutionProperties properties = new SimulationExecutionProperties();
        SimulationRunner runner = new SimulationRunner(null, inputs, cashflows, new MarketEngine(),
                new TaxEngine(taxService), taxService, new WithdrawalStrategyService(), lifecycle,
                ObservationRegistry.NOOP, new SimpleAsyncTaskExecutor(), properties);

        // A fresh projection from the helper, so the Monte Carlo runs below start from the same
        // untouched state.
        SimulationResult result = runner.run(projection(), null);

        // 12 savings of 1000 on 50000; year end charges the AHV minimum contribution of a
        // non-earner (530), no income tax (net saving) and no wealth tax (below the exemption).
        assertThat(result.getMonthlyNetWorths()).hasSize(12).first().isEqualTo(new BigDecimal("51000.00"));
        // Worked through: 50000 at start plus 12 × 1000 of savings is 62000, and minus the 530
        // contribution that leaves 61470.
        assertThat(result.getEndWealth()).isEqualByComparingTo("61470");
        assertThat(result.getTotalTaxes()).isEqualByComparingTo("0");
        // The contribution overdraws clearing; the year-end withdrawal refills it from savings.
        assertThat(result.getHealth().isSuccessful()).isTrue();

        // Monte Carlo runs in batches of maxConcurrency and refuses more than maxIterations.
        properties.setMaxConcurrency(2);
        // Three iterations at a concurrency of 2 make one full batch of two and a last batch of
        // one, so an uneven final batch is covered; a success rate of exactly 1.0 means all three
        // runs were healthy.
        assertThat(runner.runMonteCarlo(projection(), 3).successRate()).isEqualTo(1.0);
        // The limit comes from the same properties instance, so this check holds whatever its
        // default is.
        assertThatThrownBy(() -> runner.runMonteCarlo(projection(), properties.getMaxIterations() + 1))
                .isInstanceOf(IllegalArgumentException.class);
    }

    /**
     * Builds a new projection on each call, so tests may change the scenario, members or personas
     * without affecting one another.
     */
    private static Projection projection() {
        Scenario scenario = new Scenario();
        scenario.setId(1L);
        scenario.setName("flat");
        scenario.setCurrency(Currency.CHF);
        // Zero inflation, cash interest, debit interest and FX spread leave savings and year-end
        // charges as the only movements of wealth.
        scenario.setGlobalInflationRate(BigDecimal.ZERO);
        scenario.setCashInterestRate(BigDecimal.ZERO);
        scenario.setDebitInterestRate(BigDecimal.ZERO);
        scenario.setFxSpread(BigDecimal.ZERO);

        Persona persona = new Persona();
        persona.setId(1L);
        persona.setFirstName("Anna");
        // Born in 1985, she turns 40 during 2025, well short of her retirement age of 65, so the
        // run never reaches retirement.
        persona.setBirthDate(LocalDate.of(1985, 6, 1));
        persona.setGender(Gender.FEMALE);
        persona.setCivilStatus(CivilStatus.SINGLE);
        persona.setTargetRetirementAge(65);

        // Together the two members start at 10000 + 40000 = 50000 of net worth.
        ProjectionPortfolio cash = member(1L, PortfolioType.CASH_ACCOUNT, persona, "10000");
        ProjectionPortfolio savings = member(2L, PortfolioType.FREE_ASSETS, persona, "40000");

        Projection projection = new Projection();
        projection.setId(1L);
        projection.setName("Plan");
        projection.setTransient(true);
        projection.setScenario(scenario);
        projection.setBaseCurrency(Currency.CHF);
        // A start on 1 January 2025 and a target year of 2025 bound the run to twelve months,
        // which the twelve monthly net worths assert.
        projection.setSimulationStart(LocalDate.of(2025, 1, 1));
        projection.setTargetYear(2025);
        projection.setInvolvedPersonas(Set.of(persona));
        projection.setMembers(Set.of(cash, savings));
        // Marks the cash member as the account the year-end contribution is charged to.
        projection.setPrimaryCashMember(cash);
        projection.setWhatIfSavingRate(new BigDecimal("1000"));
        return projection;
    }

    /**
     * Portfolio and member share one id, which is how a SimulatedTargetPortfolio with id 3 points
     * at the debt member; the portfolio name is the type name, matching the "OTHER" used there,
     * and the persona may be null as for the debt.
     */
    private static ProjectionPortfolio member(Long id, PortfolioType type, Persona persona, String startValue) {
        Portfolio portfolio = new Portfolio();
        portfolio.setId(id);
        portfolio.setName(type.name());
        portfolio.setType(type);
        portfolio.setCurrency(Currency.CHF);
        ProjectionPortfolio member = new ProjectionPortfolio();
        member.setId(id);
        member.setPortfolio(portfolio);
        member.setPersona(persona);
        member.setCalculatedStartValue(new BigDecimal(startValue));
        return member;
    }

    /**
     * The same wiring as in the first test; every call builds its own TaxService and services, so
     * tests share no instances.
     */
    private static SimulationInputFactory inputFactory() {
        TaxService taxService = new TaxService();
        return new SimulationInputFactory(new SimulationMemberFactory(new EffectiveParameterResolver(
                new ScenarioService(null, null, null, taxService, null))),
                new CashflowOrchestratorService(null, null, null, new FxEngine()), null, null, null,
                new LifecycleEngineService(taxService), new RegulatoryParameterProvider(), Optional::empty, null);
    }

    /**
     * Builds a runner with its own TaxService and cashflow service, separate from those inside the
     * given factory, and with default execution properties.
     */
    private static SimulationRunner runner(SimulationInputFactory inputs) {
        TaxService taxService = new TaxService();
        return new SimulationRunner(null, inputs, new CashflowOrchestratorService(null, null, null, new FxEngine()),
                new MarketEngine(), new TaxEngine(taxService), taxService, new WithdrawalStrategyService(),
                new LifecycleEngineService(taxService), ObservationRegistry.NOOP, new SimpleAsyncTaskExecutor(),
                new SimulationExecutionProperties());
    }

    @Test
    void amortisationBeyondTheDebtDebitsOnlyTheDebt() {
        SimulationInputFactory inputs = inputFactory();
        Projection projection = projection();
        // Set.of gives an immutable set, so the members are copied into a HashSet before the debt
        // is added.
        Set<ProjectionPortfolio> members = new HashSet<>(projection.getMembers());
        // A member starting at -3000 stands for the debt; with it, the starting net worth is 50000
        // - 3000 = 47000.
        members.add(member(3L, PortfolioType.OTHER, null, "-3000"));
        projection.setMembers(members);
        SimulationInput input = inputs.createSimulationInput(projection);
        // A one-time payment of 5000 towards a debt of 3000.
        input.pipeline().add(new SimulatedGoal(7L, "Tilgung", "CHF", null,
                new SimulatedTiming(TimingTriggerType.DATE, LocalDate.of(2025, 1, 1), null, TimingTriggerType.DATE,
                        null, null, true, false, RetirementScalingMode.NONE),
                new BigDecimal("5000"), null, CashflowPriority.FIXED_EXPENSE, 0, StreamCategory.OTHER,
                new SimulatedTargetPortfolio(3L, "OTHER", TaxClassification.PRIVATE_ASSETS, Currency.CHF, null),
                true, false, false, RetirementScalingMode.NONE, null, FinancialGoalType.DEBT_AMORTIZATION, true));

        // runInternal is called so the hand-extended input is used as it stands. Worked: 47000 at
        // start, plus 12000 of savings, minus the 530 contribution, is 58470.
        SimulationResult result = runner(inputs).runInternal(input, new DeterministicMarketProvider(), false, null);

        // Paying off the debt moves 3000 from cash to the debt and leaves net worth unchanged.
        assertThat(result.getEndWealth()).isEqualByComparingTo("58470");
    }

    @Test
    void partialWithdrawalFromAForeignPortfolioChargesTheFxSpread() {
        SimulationInputFactory inputs = inputFactory();
        Projection projection = projection();
        projection.getScenario().setFxSpread(new BigDecimal("0.5"));
        // Only member 2, the free assets, changes to EUR; the cash account stays in CHF. Against
        // the 61470 of the first test, 2.66 is lost to the spread.
        projection.getMembers().stream().filter(m -> m.getId() == 2L).findFirst().orElseThrow()
                .getPortfolio().setCurrency(Currency.EUR);

        // The year-end withdrawal that refills clearing pays the 0.5 % spread on its gross amount.
        assertThat(runner(inputs).run(projection, null).getEndWealth()).isEqualByComparingTo("61467.34");
    }

    @Test
    void coupleCapOnAhvRentsAlsoCapsTheTaxableAhvIncome() {
        SimulationInputFactory inputs = inputFactory();
        Projection projection = projection();
        // The single seeded persona is Anna; she and Ben are both married, which makes them the
        // couple the cap applies to.
        Persona anna = projection.getInvolvedPersonas().iterator().next();
        anna.setCivilStatus(CivilStatus.MARRIED);
        Persona ben = new Persona();
        ben.setId(2L);
        ben.setFirstName("Ben");
        ben.setBirthDate(LocalDate.of(1985, 6, 1));
        ben.setGender(Gender.MALE);
        ben.setCivilStatus(CivilStatus.MARRIED);
        ben.setTargetRetirementAge(65);
        projection.setInvolvedPersonas(Set.of(anna, ben));
        // The input is built first so its involved personas are at hand; each gets an AHV income
        // with id 10 plus its persona id, 11 and 12, keeping the two pipeline entries distinct.
        SimulationInput input = inputs.createSimulationInput(projection);
        // Two rents of 2520 a month exceed the couple cap of 3780, so each is cut to 1890.
        input.involvedPersonas().forEach(persona -> input.pipeline().add(new SimulatedIncome(10L + persona.id(),
                "AHV", "CHF", persona,
                new SimulatedTiming(TimingTriggerType.DATE, LocalDate.of(2025, 1, 1), null, TimingTriggerType.DATE,
                        null, null, false, true, RetirementScalingMode.NONE),
                new BigDecimal("2520"), null, CashflowPriority.FIXED_EXPENSE, 0, StreamCategory.AHV_RENT,
                null, false, false, false, RetirementScalingMode.NONE, null, false, null)));
        TaxService taxService = new TaxService();
        // A one-element array lets the anonymous TaxEngine below store a value, since it can only
        // capture effectively final locals.
        BigDecimal[] taxableAhvIncome = new BigDecimal[1];
        TaxEngine taxEngine = new TaxEngine(taxService) {
            @Override
            public void calculateAnnualTaxes(SimulatedUniverse universe, SimulationEngineContext context,
                    SimulationSnapshot snapshot) {
                // Reads persona 1, Anna, and then delegates to super, so the real tax calculation
                // still runs on the same state.
                taxableAhvIncome[0] = context.getTaxState().getAnnualPensionIncome(1L);
                super.calculateAnnualTaxes(universe, context, snapshot);
            }
        };
        // Built inline rather than through runner() so the capturing tax engine can be passed in.
        new SimulationRunner(null, inputs, new CashflowOrchestratorService(null, null, null, new FxEngine()),
                new MarketEngine(), taxEngine, taxService, new WithdrawalStrategyService(),
                new LifecycleEngineService(taxService), ObservationRegistry.NOOP, new SimpleAsyncTaskExecutor(),
                new SimulationExecutionProperties()).runInternal(input, new DeterministicMarketProvider(), false, null);

        // 1890 a month over 12 months is 22680, the capped rent, rather than 2520 × 12 = 30240.
        assertThat(taxableAhvIncome[0]).isEqualByComparingTo("22680");
    }
}
