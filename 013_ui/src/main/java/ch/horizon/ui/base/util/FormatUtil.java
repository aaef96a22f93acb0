package ch.horizon.ui.base.util;

import ch.horizon.core.model.Currency;

import com.vaadin.flow.component.html.Span;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

public class FormatUtil {

    /**
     * Used by every formatter here when no locale is passed. getSwissLocale hands out this same
     * immutable instance.
     */
    private static final Locale SWISS_LOCALE = Locale.of("de", "CH");

    /**
     * Formats a BigDecimal amount to Swiss format with thousands separator and 2 decimal places.
     * Uses typographic apostrophe (') as thousands separator.
     * This is a financial method - returned string should be used for display only (not recalculation).
     *
     * @param amount The amount to format
     * @return Formatted string (e.g., "1'234.56")
     */
    public static String formatCurrency(BigDecimal amount) {
        return formatCurrency(amount, null);
    }

    /**
     * Formats a BigDecimal amount to Swiss format with thousands separator, 2 decimal places,
     * and optional currency suffix.
     * Uses typographic apostrophe (') as thousands separator.
     * This is a financial method - returned string should be used for display only (not recalculation).
     *
     * @param amount   The amount to format
     * @param currency Optional currency to append (null to skip)
     * @return Formatted string (e.g., "1'234.56 CHF")
     */
    public static String formatCurrency(BigDecimal amount, Currency currency) {
        // A null amount gives "" even when a currency is given. No currency text is ever returned
        // on its own.
        if (amount == null) {
            return "";
        }

        // A new NumberFormat is built per call because NumberFormat is not thread-safe. The output
        // groups with U+2019 (’), not the ASCII apostrophe, so parsing or comparing it must expect
        // that.
        NumberFormat formatter = NumberFormat.getNumberInstance(SWISS_LOCALE);
        // Minimum and maximum both 2 fix the scale: 1234.5 gives "1’234.50" and 1234.567 gives
        // "1’234.57".
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        // Swiss locale uses ' by default, ensure consistency
        String formatted = formatter.format(amount).replace('\'', '\u2019');
        
        // Appends the enum constant's name() after a single space.
        if (currency != null) {
            return formatted + " " + currency.name();
        }
        return formatted;
    }

    /**
     * Formats a date in Swiss format. If locale is null, uses Swiss locale (de-CH).
     * Returns "" if date is null.
     *
     * @param date   The date to format
     * @param locale Optional locale (null uses Swiss locale)
     * @return Formatted date string
     */
    public static String formatDate(LocalDate date, Locale locale) {
        if (date == null) {
            return "";
        }

        // A passed locale replaces the Swiss one entirely, so the MEDIUM pattern then follows that
        // locale's own data.
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(locale != null ? locale : SWISS_LOCALE);

        return date.format(formatter);
    }

    /**
     * Formats a decimal number with up to 4 decimal places (removing trailing zeros).
     * Uses Swiss number formatting (apostrophe as thousands separator).
     * Returns "" if value is null.
     * <p>
     * Examples:
     * <ul>
     *   <li>1234.56 → "1'234.56"</li>
     *   <li>1234.0000 → "1'234"</li>
     *   <li>1234.1230 → "1'234.123"</li>
     *   <li>0.75 → "0.75"</li>
     * </ul>
     *
     * @param value  The decimal value to format
     * @param locale Optional locale (null uses Swiss locale)
     * @return Formatted decimal string (max 4 decimal places)
     */
    public static String formatDecimal(BigDecimal value, Locale locale) {
        if (value == null) {
            return "";
        }

        // A non-Swiss locale keeps its own separators. The apostrophe replace only changes locales
        // that emit ASCII '.
        NumberFormat formatter = NumberFormat.getNumberInstance(locale != null ? locale : SWISS_LOCALE);
        // With zero minimum digits, trailing zeros vanish. Values are rounded to four places:
        // 1234.56789 gives "1’234.5679".
        formatter.setMinimumFractionDigits(0);
        formatter.setMaximumFractionDigits(4);

        // Swiss locale uses ' by default, ensure consistency
        return formatter.format(value).replace('\'', '\u2019');
    }

    /**
     * Formats a percentage with up to 2 decimal places and percent sign.
     * Uses Swiss number formatting (apostrophe as thousands separator).
     * Removes trailing zeros but formats with thousands separator if needed.
     * Returns "" if value is null.
     *
     * @param percentage The percentage value (e.g., 3.50 for 3.50%)
     * @param locale     Optional locale (null uses Swiss locale)
     * @return Formatted percentage string (e.g., "3.5 %")
     */
    public static String formatPercentage(BigDecimal percentage, Locale locale) {
        if (percentage == null) {
            return "";
        }

        NumberFormat formatter = NumberFormat.getNumberInstance(locale != null ? locale : SWISS_LOCALE);
        formatter.setMinimumFractionDigits(0);
        // The value is taken as already scaled (3.5 means 3.5 %), unlike getPercentInstance, which
        // multiplies by 100. 12.345 becomes "12.34" under NumberFormat's default HALF_EVEN
        // rounding.
        formatter.setMaximumFractionDigits(2);

        // Swiss locale uses ' by default, ensure consistency
        String formatted = formatter.format(percentage).replace('\'', '\u2019');
        // The percent sign is always preceded by a space, e.g. "3.5 %".
        return formatted + " %";
    }

    /**
     * Formats a LocalDateTime date part in Swiss format. If locale is null, uses Swiss locale (de-CH).
     * Extracts the date portion from the LocalDateTime and formats it.
     * Returns "" if date is null.
     *
     * @param dateTime The LocalDateTime to format
     * @param locale   Optional locale (null uses Swiss locale)
     * @return Formatted date string (uses MEDIUM style)
     */
    public static String formatDate(LocalDateTime dateTime, Locale locale) {
        if (dateTime == null) {
            return "";
        }

        // Delegates so a timestamp's date matches LocalDate output exactly. The time is dropped
        // without any time-zone conversion.
        return formatDate(dateTime.toLocalDate(), locale);
    }

    /**
     * Formats a LocalDateTime in Swiss format. If locale is null, uses Swiss locale (de-CH).
     * Returns "" if dateTime is null.
     *
     * @param dateTime The LocalDateTime to format
     * @param locale   Optional locale (null uses Swiss locale)
     * @return Formatted datetime string
     */
    public static String formatDateTime(LocalDateTime dateTime, Locale locale) {
        if (dateTime == null) {
            return "";
        }

        // LocalDateTime carries no zone. Localized styles that need one (LONG, FULL) can fail when
        // formatting it, while MEDIUM does not need one.
        DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
                .withLocale(locale != null ? locale : SWISS_LOCALE);

        return dateTime.format(formatter);
    }

    /**
     * Creates a Span configured as a sensitive result display (calculation results, percentages, etc.).
     * Adds signum-based color classes (green/red/grey) in addition to the sensitive-data class.
     *
     * @param text       The formatted text to display
     * @param result     The BigDecimal value (used for color classification, null = grey)
     * @return A Span configured with sensitive-data and appropriate color classes
     */
    public static com.vaadin.flow.component.html.Span createSensitiveResult(String text, BigDecimal result) {
        var span = new com.vaadin.flow.component.html.Span(text);
        // Every createSensitive* span carries this class, whatever its colour.
        span.addClassName("sensitive-data");

        // Add color class based on result value (signum method: >0 green, <0 red, 0 grey)
        if (result != null && result.signum() != 0) {
            // Reached only for non-zero values. Since signum ignores scale, 0.00 falls to the grey
            // branch just like null.
            span.addClassName(result.signum() > 0 ? "text-success" : "text-error");
        } else {
            span.addClassName("text-secondary");
        }

        return span;
    }

    /**
     * Creates a Span configured as a sensitive monetary amount display.
     * Formats the BigDecimal as Swiss currency (no currency symbol) and adds the sensitive-data class.
     *
     * @param amount The amount to display
     * @return A Span configured with sensitive-data class, containing the formatted amount
     */
    public static com.vaadin.flow.component.html.Span createSensitiveAmount(BigDecimal amount) {
        // The cast selects the Currency overload. A bare null would match both two-argument
        // overloads and not compile.
        return createSensitiveAmount(amount, (Currency) null);
    }

    /**
     * Creates a Span configured as a sensitive monetary amount display with currency suffix.
     * Formats the BigDecimal as Swiss currency and adds the sensitive-data class.
     *
     * @param amount   The amount to display
     * @param currency The currency to append (null to skip)
     * @return A Span configured with sensitive-data class, containing the formatted amount
     */
    public static com.vaadin.flow.component.html.Span createSensitiveAmount(BigDecimal amount, Currency currency) {
        var span = new com.vaadin.flow.component.html.Span(FormatUtil.formatCurrency(amount, currency));
        span.addClassName("sensitive-data");
        return span;
    }

    /**
     * Creates a Span configured as a sensitive monetary amount display with custom suffix.
     * Formats the BigDecimal as Swiss currency followed by the provided suffix.
     *
     * @param amount The amount to display
     * @param suffix Suffix text to append (e.g., "(amortisation: 500.00)")
     * @return A Span configured with sensitive-data class, containing formatted amount + suffix
     */
    public static com.vaadin.flow.component.html.Span createSensitiveAmount(BigDecimal amount, String suffix) {
        // With three arguments a bare null is unambiguous and is passed as the currency.
        return createSensitiveAmount(amount, null, suffix);
    }

    /**
     * Creates a Span configured as a sensitive monetary amount display with currency and custom suffix.
     * Formats the BigDecimal as Swiss currency followed by the currency and provided suffix.
     *
     * @param amount   The amount to display
     * @param currency The currency to append (null to skip)
     * @param suffix   Suffix text to append after currency (e.g., "(amortisation: 500.00)")
     * @return A Span configured with sensitive-data class, containing formatted amount + currency + suffix
     */
    public static com.vaadin.flow.component.html.Span createSensitiveAmount(BigDecimal amount, Currency currency, String suffix) {
        String formatted = FormatUtil.formatCurrency(amount, currency);
        // A null or empty suffix adds nothing. With a null amount the text becomes a space
        // followed by the suffix.
        if (suffix != null && !suffix.isEmpty()) {
            formatted = formatted + " " + suffix;
        }
        var span = new com.vaadin.flow.component.html.Span(formatted);
        span.addClassName("sensitive-data");
        return span;
    }

    public static Locale getSwissLocale() {
        return SWISS_LOCALE;
    }
}
