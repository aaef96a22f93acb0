/*
 * Supports editing a case's target allocation per asset class. It indexes existing allocations,
 * reads the entered field values, sums them, checks the sum, and saves through a supplied action.
 * `values` and `total` read the same field map. `validTotal` accepts a sum of exactly zero or
 * exactly 100. `save` passes the values with the case's active projection id to the save action,
 * then hands the returned case and a notification key to the completion callback. `Handler` binds
 * those two callbacks so callers pass only the case and the values.
 */
package ch.horizon.ui.finance.view.consulting.actions;

import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.projection.ProjectionTargetAllocation;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;

import com.vaadin.flow.component.textfield.BigDecimalField;

import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

public final class ConsultingTargetAllocationSupport {

    /**
     * The check compares with `compareTo`, so 100.00 counts as valid just like 100; `equals` would
     * reject it because the scale differs.
     */
    private static final BigDecimal VALID_TOTAL = BigDecimal.valueOf(100);

    private ConsultingTargetAllocationSupport() {
    }

    public static Handler handler(
            BiFunction<Long, Map<AssetClass, BigDecimal>, ConsultingCockpitCase> saveAction,
            BiConsumer<ConsultingCockpitCase, String> saveCompletion) {
        return new Handler(saveAction, saveCompletion);
    }

    /**
     * A null list gives an empty map, and entries that are null or have no asset class are
     * skipped. If two entries share an asset class, the later one replaces the earlier.
     */
    public static Map<AssetClass, ProjectionTargetAllocation> existingAllocations(
            List<ProjectionTargetAllocation> allocations) {
        Map<AssetClass, ProjectionTargetAllocation> existing = new EnumMap<>(AssetClass.class);
        if (allocations == null) {
            return existing;
        }
        allocations.forEach(allocation -> {
            if (allocation != null && allocation.getAssetClass() != null) {
                existing.put(allocation.getAssetClass(), allocation);
            }
        });
        return existing;
    }

    /**
     * An empty field becomes ZERO, so every asset class in `fields` appears in the result. This
     * map therefore sums to the same figure as `total`.
     */
    public static Map<AssetClass, BigDecimal> values(Map<AssetClass, BigDecimalField> fields) {
        Map<AssetClass, BigDecimal> values = new EnumMap<>(AssetClass.class);
        fields.forEach((assetClass, field) -> values.put(
                assetClass,
                field.getValue() != null ? field.getValue() : BigDecimal.ZERO));
        return values;
    }

    /**
     * Empty fields are skipped rather than counted as zero: fields holding 60, 40 and nothing give
     * 100.
     */
    public static BigDecimal total(Map<AssetClass, BigDecimalField> fields) {
        return fields.values().stream()
                .map(BigDecimalField::getValue)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Zero passes, so a form with every field empty is accepted. Any other sum must be exactly
     * 100; 99.99 is rejected.
     */
    public static boolean validTotal(BigDecimal total) {
        return total.compareTo(BigDecimal.ZERO) == 0
                || total.compareTo(VALID_TOTAL) == 0;
    }

    public static void save(
            ConsultingCockpitCase consultingCase,
            Map<AssetClass, BigDecimal> values,
            BiFunction<Long, Map<AssetClass, BigDecimal>, ConsultingCockpitCase> saveAction,
            BiConsumer<ConsultingCockpitCase, String> saveCompletion) {
        // The active projection id is passed as it is, even if null. If `saveAction` throws, the
        // completion callback is never reached.
        ConsultingCockpitCase savedCase = saveAction.apply(consultingCase.activeProjectionId(), values);
        // The completion callback receives whatever `saveAction` returned, with no null check.
        saveCompletion.accept(savedCase, "target-allocation.notification.saved");
    }

    public static final class Handler {

        private final BiFunction<Long, Map<AssetClass, BigDecimal>, ConsultingCockpitCase> saveAction;
        private final BiConsumer<ConsultingCockpitCase, String> saveCompletion;

        private Handler(
                BiFunction<Long, Map<AssetClass, BigDecimal>, ConsultingCockpitCase> saveAction,
                BiConsumer<ConsultingCockpitCase, String> saveCompletion) {
            this.saveAction = saveAction;
            this.saveCompletion = saveCompletion;
        }

        public void save(ConsultingCockpitCase consultingCase, Map<AssetClass, BigDecimal> values) {
            ConsultingTargetAllocationSupport.save(
                    consultingCase,
                    values,
                    saveAction,
                    saveCompletion);
        }
    }
}
