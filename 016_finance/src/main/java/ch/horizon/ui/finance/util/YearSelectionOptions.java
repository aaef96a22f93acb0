/*
 * Builds the sorted, duplicate-free year list from firstYear to lastYear plus the selected year,
 * e.g. 2020, 2022, 2025 gives 2020, 2021, 2022, 2025.
 */
package ch.horizon.ui.finance.util;

import java.util.List;
import java.util.stream.IntStream;

public final class YearSelectionOptions {

    private YearSelectionOptions() {
    }

    public static List<Integer> including(int firstYear, int lastYear, int selectedYear) {
        return IntStream.concat(
                        IntStream.rangeClosed(firstYear, lastYear),
                        IntStream.of(selectedYear)
                ).distinct()
                .sorted()
                .boxed()
                .toList();
    }
}
