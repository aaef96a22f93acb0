/*
 * Defines three fixed market scenarios: balanced, optimistic and pessimistic. Each has inflation,
 * cash and debit interest rates and a return and volatility per asset class. sample parses the
 * string figures into BigDecimal and builds the asset list. The cash asset reuses the scenario's
 * cash interest as its return.
 */
package ch.horizon.finance.service.sampledata;

import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.simulation.ScenarioCategory;

import java.math.BigDecimal;
import java.util.List;

final class FinflowSampleScenarioCatalog {

    /**
     * Arguments follow sample's parameter order. For the first scenario that is inflation 1.2500,
     * cash 0.7500, debit 8.0000, equity return 5.2500 and volatility 14.0000, fixed income 1.8000
     * and 4.0000.
     */
    private static final List<ScenarioSample> SCENARIOS = List.of(
            sample(
                    "Ausgewogen",
                    "Fiktive langfristige Basisannahme mit moderatem Wachstum und moderater Inflation.",
                    ScenarioCategory.OTHER,
                    "1.2500", "0.7500", "8.0000", "5.2500", "14.0000", "1.8000", "4.0000"
            ),
            sample(
                    "Aufschwung",
                    "Fiktives günstiges Marktumfeld mit höherem Wachstum und niedrigerer Inflation; keine Prognose.",
                    ScenarioCategory.OPTIMISTIC,
                    "1.0000", "1.0000", "6.0000", "7.0000", "16.0000", "2.5000", "5.0000"
            ),
            sample(
                    "Gegenwind",
                    "Fiktives schwaches Marktumfeld mit niedrigen Renditen, höheren Schwankungen und höherer Inflation; keine Prognose.",
                    ScenarioCategory.PESSIMISTIC,
                    "2.5000", "0.2500", "10.0000", "2.5000", "18.0000", "0.5000", "6.0000"
            )
    );

    private FinflowSampleScenarioCatalog() {
    }

    static List<ScenarioSample> scenarios() {
        // Returns the same immutable list on every call, so callers cannot change it.
        return SCENARIOS;
    }

    private static ScenarioSample sample(
            String name,
            String description,
            ScenarioCategory category,
            String inflation,
            String cashInterest,
            String debitInterest,
            String equityReturn,
            String equityVolatility,
            String fixedIncomeReturn,
            String fixedIncomeVolatility
    ) {
        // Every scenario gets all three asset classes in the same order. The cash return equals
        // cashInterest, and the cash volatility is fixed at 0.5000 whatever the scenario.
        return new ScenarioSample(
                name,
                description,
                category,
                new BigDecimal(inflation),
                new BigDecimal(cashInterest),
                new BigDecimal(debitInterest),
                List.of(
                        new AssetAssumption(AssetClass.EQUITIES, new BigDecimal(equityReturn), new BigDecimal(equityVolatility)),
                        new AssetAssumption(AssetClass.FIXED_INCOME, new BigDecimal(fixedIncomeReturn), new BigDecimal(fixedIncomeVolatility)),
                        new AssetAssumption(AssetClass.CASH, new BigDecimal(cashInterest), new BigDecimal("0.5000"))
                )
        );
    }

    /**
     * cashInterest is stored here and also as the CASH entry's expected return, so both must be
     * read as the same figure.
     */
    record ScenarioSample(
            String name,
            String description,
            ScenarioCategory category,
            BigDecimal inflation,
            BigDecimal cashInterest,
            BigDecimal debitInterest,
            List<AssetAssumption> assets
    ) {
    }

    record AssetAssumption(AssetClass assetClass, BigDecimal expectedReturn, BigDecimal volatility) {
    }
}
