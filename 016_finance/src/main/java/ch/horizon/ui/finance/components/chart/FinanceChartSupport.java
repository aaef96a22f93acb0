package ch.horizon.ui.finance.components.chart;

import ch.horizon.core.model.Currency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers for finance charts.
 */
public final class FinanceChartSupport {

    private FinanceChartSupport() {
    }

    /**
     * Converts actual values to percentages of the first non-zero observation.
     */
    public static List<Double> relativeValues(List<BigDecimal> values) {
        // The baseline is the first non-zero value. Zeros before it map to 0.0, so [0, 50, 75]
        // gives [0.0, 100.0, 150.0].
        BigDecimal baseline = values.stream()
                .filter(value -> value.compareTo(BigDecimal.ZERO) != 0)
                .findFirst()
                .orElse(null);
        // An empty or all-zero list gives zeros of the same length instead of dividing by zero.
        if (baseline == null) {
            return values.stream().map(value -> 0.0d).toList();
        }
        return values.stream()
                .map(value -> value.multiply(BigDecimal.valueOf(100))
                        .divide(baseline, 4, RoundingMode.HALF_UP)
                        .doubleValue())
                .toList();
    }

    /**
     * Builds an ApexCharts formatter that masks values when the privacy-mode theme is active. Returned strings
     * are inserted without escaping.
     */
    public static String currencyFormatter(Currency currency, Locale locale) {
        // A null currency leaves only a trailing space after the value, and a null locale falls
        // back to de-CH.
        String currencyCode = currency != null ? currency.name() : "";
        String localeTag = locale != null ? locale.toLanguageTag() : "de-CH";
        // The placeholders are, in order, the masked suffix, the locale tag and the unmasked
        // suffix. Splitting the theme on whitespace matches privacy-mode as a whole token among
        // other themes.
        return """
                function(val) {
                    const theme = document.documentElement.getAttribute('theme') || '';
                    if (theme.split(/\\s+/).includes('privacy-mode')) {
                        return '\u2588\u2588\u2588\u2588 %s';
                    }
                    return val.toLocaleString('%s') + ' %s';
                }
                """.formatted(currencyCode, localeTag, currencyCode);
    }
}
