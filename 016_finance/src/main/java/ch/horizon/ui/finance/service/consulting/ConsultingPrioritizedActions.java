/*
 * Holds the chosen primary action, which may be null, and the remaining actions as an immutable
 * list that is never null.
 */
package ch.horizon.ui.finance.service.consulting;

import java.util.List;

public record ConsultingPrioritizedActions(ConsultingAction primaryAction, List<ConsultingAction> secondaryActions) {

    public ConsultingPrioritizedActions {
        secondaryActions = secondaryActions == null ? List.of() : List.copyOf(secondaryActions);
    }
}
