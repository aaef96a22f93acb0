package ch.horizon.finance.service.budget;

import ch.horizon.finance.model.budget.BudgetBenchmarkArea;
import ch.horizon.finance.model.budget.BudgetHouseholdType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

public final class BudgetBenchmarkCatalog {

    private static final Properties ACTIVE = activeDataset();
    public static String period() { return ACTIVE.getProperty("period"); }
    public static String published() { return ACTIVE.getProperty("published"); }
    public static String table() { return ACTIVE.getProperty("table"); }

    private static Properties activeDataset() {
        var active = new Properties();
        try (InputStream input = Objects.requireNonNull(BudgetBenchmarkCatalog.class
                .getResourceAsStream("/budget/reference/active.properties"))) {
            active.load(new InputStreamReader(input, StandardCharsets.UTF_8));
            // All four keys must be non-blank. The bare exception is caught below and rethrown
            // with a message.
            for (String key : List.of("resource", "period", "published", "table")) {
                if (active.getProperty(key, "").isBlank()) {
                    throw new IllegalStateException();
                }
            }
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Invalid active budget reference dataset");
        }
        return active;
    }

    /**
     * Must stay below ACTIVE, because static fields initialize in text order and load() reads
     * ACTIVE.
     */
    private static final List<Reference> VALUES = load();

    private BudgetBenchmarkCatalog() {}

    public static List<Reference> references(BudgetHouseholdType household) {
        // Filters by identity, so a null household matches nothing.
        return VALUES.stream().filter(value -> value.household() == household).toList();
    }

    private static List<Reference> load() {
        try (InputStream input = Objects.requireNonNull(BudgetBenchmarkCatalog.class
                        .getResourceAsStream("/budget/reference/" + ACTIVE.getProperty("resource")));
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            // The first line is a header. The -1 limit keeps trailing empty fields, so a row with
            // a blank last column still yields six fields. Any bad row fails class initialization
            // as a whole.
            return reader.lines().skip(1).map(line -> {
                String[] fields = line.split(",", -1);
                return new Reference(BudgetHouseholdType.valueOf(fields[0]), BudgetBenchmarkArea.valueOf(fields[1]),
                        new BigDecimal(fields[2]), fields[3], fields[4], fields[5]);
            }).toList();
        } catch (IOException | RuntimeException exception) {
            throw new IllegalStateException("Invalid budget reference catalog");
        }
    }

    public record Reference(BudgetHouseholdType household, BudgetBenchmarkArea area, BigDecimal monthlyChf,
            String quality, String sourceCell, String bfsCode) {}

}
