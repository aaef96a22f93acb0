/*
 * Maps a non-null string to a stable slot from 1 to 6 by its hash; floorMod keeps negative hashes
 * in range.
 */
package ch.horizon.ui.finance.util;

import java.util.Objects;

public final class FinanceChartPalette {

    private FinanceChartPalette() {
    }

    public static int slot(String identity) {
        return Math.floorMod(Objects.requireNonNull(identity).hashCode(), 6) + 1;
    }
}
