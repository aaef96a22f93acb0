/*
 * Checks the static benchmark catalog: its period and table texts are not blank, every household
 * type except UNSPECIFIED has food and housing references with no area repeated, UNSPECIFIED has
 * none, and couples with children get only positive monthly CHF values.
 */
package ch.horizon.finance.service.budget;

import static org.assertj.core.api.Assertions.assertThat;

import ch.horizon.finance.model.budget.BudgetBenchmarkArea;
import ch.horizon.finance.model.budget.BudgetHouseholdType;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BudgetBenchmarkCatalogTest {

    @Test
    void loadsTheActiveDatasetWithPositiveValuesForEveryChosenHousehold() {
        assertThat(BudgetBenchmarkCatalog.period()).isNotBlank();
        assertThat(BudgetBenchmarkCatalog.table()).isNotBlank();
        // Because the test iterates over values(), a newly added household type must also get food
        // and housing references, or this test fails.
        Arrays.stream(BudgetHouseholdType.values())
                .filter(household -> household != BudgetHouseholdType.UNSPECIFIED)
                .forEach(household -> assertThat(BudgetBenchmarkCatalog.references(household))
                        .extracting(BudgetBenchmarkCatalog.Reference::area)
                        .contains(BudgetBenchmarkArea.FOOD, BudgetBenchmarkArea.HOUSING)
                        .doesNotHaveDuplicates());
        assertThat(BudgetBenchmarkCatalog.references(BudgetHouseholdType.UNSPECIFIED)).isEmpty();
        assertThat(BudgetBenchmarkCatalog.references(BudgetHouseholdType.COUPLE_WITH_CHILDREN))
                .allSatisfy(reference -> assertThat(reference.monthlyChf()).isPositive());
    }
}
