/*
 * Holds the fixed figures for a sample household with two budgets: person names, tax settings,
 * expense lists with their frequencies, and monthly incomes. The expense lists are rebuilt on
 * every call, and monthlyExpenses and categoryIcons both derive from them, so editing one expense
 * line changes the budget totals and the icon lookup together. The history catalog books
 * monthlyIncome and monthlyExpenses as cash-account flows, so keeping the two in step decides
 * whether the cash balance drifts.
 */
package ch.horizon.finance.service.sampledata;

import ch.horizon.core.model.Canton;
import ch.horizon.finance.model.budget.BudgetFrequency;
import ch.horizon.finance.model.budget.BudgetIcon;
import ch.horizon.finance.model.tax.TaxData;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class FinavitaFamilyCatalog {

    public static final String HISTORY_MARKER = "finavita-keller-v1";
    public static final String FAMILY_BUDGET = "Familie Keller";
    public static final String GRANDPARENTS_BUDGET = "Peter und Claudia Keller";

    static final Set<String> PERSON_NAMES = Set.of(
        "Daniel Keller",
        "Julia Keller",
        "Mia Keller",
        "Leo Keller",
        "Peter Keller",
        "Claudia Keller"
    );
    /**
     * Serves as both the cantonal and the municipal multiplier in createTaxData; its scale of four
     * does not matter below, where the comparison uses compareTo.
     */
    static final BigDecimal TAX_MULTIPLIER = new BigDecimal("100.0000");
    static final String TAX_ZIP_CODE = "8000";
    public static final BigDecimal DANIEL_SALARY = new BigDecimal("7800.00");
    public static final BigDecimal JULIA_SALARY = new BigDecimal("3200.00");
    public static final BigDecimal PETER_AHV = new BigDecimal("1800.00");
    public static final BigDecimal CLAUDIA_AHV = new BigDecimal("1800.00");
    public static final BigDecimal PETER_PENSION = new BigDecimal("1000.00");
    public static final BigDecimal CLAUDIA_PENSION = new BigDecimal("600.00");

    private FinavitaFamilyCatalog() {}

    public static TaxData createTaxData() {
        var taxData = new TaxData(Canton.ZH, TAX_MULTIPLIER, TAX_MULTIPLIER);
        taxData.setZipCode(TAX_ZIP_CODE);
        return taxData;
    }

    /**
     * Matches only ZH data whose cantonal multiplier equals TAX_MULTIPLIER numerically (100 and
     * 100.0000 both pass), with a zero municipal multiplier and no zip code, bfsNumber or
     * confession. Data from createTaxData never matches, because it sets the municipal multiplier
     * and the zip code. Null input returns false.
     */
    static boolean isOriginalIncompleteTaxData(TaxData taxData) {
        return taxData != null
            && taxData.getCanton() == Canton.ZH
            && taxData.getTaxMultiplierCanton() != null
            && taxData.getTaxMultiplierCanton().compareTo(TAX_MULTIPLIER) == 0
            && taxData.getTaxMultiplierMunicipality() != null
            && taxData.getTaxMultiplierMunicipality().signum() == 0
            && (taxData.getZipCode() == null || taxData.getZipCode().isBlank())
            && taxData.getBfsNumber() == null
            && (taxData.getConfessionType() == null || taxData.getConfessionType().isBlank());
    }

    /**
     * Entries whose parent is "home" sit under another category, and categoryIcons skips them.
     * Converted per month they sum to 8800.00: rent 2400, utilities 900 / 3 = 300, electricity
     * 1200 / 12 = 100, and so on.
     */
    public static List<Expense> familyExpenses() {
        return List.of(
            monthly("rent", "Miete", "2400", "home"),
            new Expense("utilities", "Nebenkosten", new BigDecimal("900"), BudgetFrequency.QUARTERLY, "home"),
            new Expense("electricity", "Strom", new BigDecimal("1200"), BudgetFrequency.YEARLY, "home"),
            monthly("health", "Krankenkasse und Versicherungen", "1100", null),
            monthly("groceries", "Lebensmittel und Haushalt", "1200", null),
            monthly("children", "Kinderbetreuung, Schule und Hobbys", "700", null),
            monthly("mobility", "Mobilität", "600", null),
            new Expense("tax", "Steuern", new BigDecimal("14400"), BudgetFrequency.YEARLY, null),
            monthly("leisure", "Freizeit und Taschengeld", "400", null),
            new Expense("holidays", "Ferien", new BigDecimal("7200"), BudgetFrequency.YEARLY, null),
            monthly("clothing", "Kleidung", "200", null)
        );
    }

    public static List<Expense> grandparentsExpenses() {
        return List.of(
            monthly("rent", "Wohnen und Nebenkosten", "2100", null),
            monthly("health", "Krankenkasse und Gesundheit", "1000", null),
            monthly("groceries", "Lebensmittel und Haushalt", "900", null),
            monthly("mobility", "Mobilität", "300", null),
            new Expense("tax", "Steuern", new BigDecimal("7200"), BudgetFrequency.YEARLY, null),
            monthly("leisure", "Freizeit und Familie", "400", null),
            new Expense("holidays", "Ferien", new BigDecimal("6000"), BudgetFrequency.YEARLY, null)
        );
    }

    /**
     * Icons are keyed by expense name, not key. Names found in both lists, such as "Steuern", are
     * written twice with the same icon because their keys match. "Wohnen" is added by hand since
     * no expense carries that name. Every parent-less key in the shown lists has its own case.
     */
    public static Map<String, BudgetIcon> categoryIcons() {
        var icons = new HashMap<String, BudgetIcon>();
        icons.put("Wohnen", BudgetIcon.HOME);
        for (var expense : Stream.concat(familyExpenses().stream(), grandparentsExpenses().stream()).toList()) {
            if (expense.parent() == null) {
                icons.put(expense.name(), switch (expense.key()) {
                    case "rent" -> BudgetIcon.HOME;
                    case "health" -> BudgetIcon.HEALTH;
                    case "groceries" -> BudgetIcon.SHOPPING;
                    case "children" -> BudgetIcon.EDUCATION;
                    case "mobility" -> BudgetIcon.MOBILITY;
                    case "tax" -> BudgetIcon.TAX;
                    case "leisure" -> BudgetIcon.LEISURE;
                    case "holidays" -> BudgetIcon.HOLIDAY;
                    case "clothing" -> BudgetIcon.CLOTHING;
                    default -> BudgetIcon.UTILITIES;
                });
            }
        }
        return Map.copyOf(icons);
    }

    /**
     * setScale(2) without a rounding mode throws if rounding would be needed; the shown amounts
     * sum to whole numbers, such as 5800.00 for the grandparents.
     */
    public static BigDecimal monthlyExpenses(boolean grandparents) {
        return (grandparents ? grandparentsExpenses() : familyExpenses()).stream()
            .map(Expense::monthlyAmount)
            .reduce(BigDecimal.ZERO, BigDecimal::add)
            .setScale(2);
    }

    /**
     * Totals 5200.00 a month for the grandparents and 11000.00 for the family.
     */
    public static BigDecimal monthlyIncome(boolean grandparents) {
        return grandparents
            ? PETER_AHV.add(CLAUDIA_AHV).add(PETER_PENSION).add(CLAUDIA_PENSION)
            : DANIEL_SALARY.add(JULIA_SALARY);
    }

    private static Expense monthly(String key, String name, String amount, String parent) {
        return new Expense(key, name, new BigDecimal(amount), BudgetFrequency.MONTHLY, parent);
    }

    public record Expense(String key, String name, BigDecimal amount, BudgetFrequency frequency, String parent) {

        /**
         * divide without a scale throws ArithmeticException unless the quotient is exact; each
         * shown quarterly or yearly amount divides evenly, for example 14400 / 12 = 1200.
         */
        public BigDecimal monthlyAmount() {
            return switch (frequency) {
                case MONTHLY -> amount;
                case QUARTERLY -> amount.divide(BigDecimal.valueOf(3));
                case YEARLY -> amount.divide(BigDecimal.valueOf(12));
                default -> throw new IllegalStateException("Unsupported sample frequency");
            };
        }
    }
}
