/*
 * Tree node of a budget plan that is either a leaf line or a group whose children are all leaves
 * with the group's direction. leaves() flattens either shape into BudgetPlanningLine values.
 */
package ch.horizon.finance.dto.budget;

import ch.horizon.finance.model.budget.BudgetDirection;
import ch.horizon.finance.model.budget.BudgetFrequency;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

public record BudgetPlanningPosition(String key, String name, BudgetDirection direction, BigDecimal amount,
                                     BudgetFrequency frequency, boolean group, List<BudgetPlanningPosition> children) {
    public BudgetPlanningPosition {
        Objects.requireNonNull(children);
        children = List.copyOf(children);
        Objects.requireNonNull(name);
        if (name.isBlank() || name.length() > 255) {
            throw new IllegalArgumentException("budget.validation.name");
        }
        // A group needs a non-blank key and a direction, no amount or frequency, at least one
        // child, and only non-group children with the same direction, so nesting is one level
        // deep.
        if (group) {
            Objects.requireNonNull(key);
            Objects.requireNonNull(direction);
            if (key.isBlank() || amount != null || frequency != null
                    || children.isEmpty()
                    || children.stream().anyMatch(child -> child.group() || child.direction() != direction)) {
                throw new IllegalArgumentException("budget.validation.group");
            }
        } else if (!children.isEmpty()) {
            throw new IllegalArgumentException("budget.validation.group");
        } else {
            // Built only to run BudgetPlanningLine's checks and then discarded, so an invalid leaf
            // fails here with that record's exception.
            new BudgetPlanningLine(key, direction, amount, frequency);
        }
    }

    /**
     * A group yields one line per child, and a leaf yields itself; the constructor guarantees the
     * children are leaves.
     */
    public List<BudgetPlanningLine> leaves() {
        if (group) {
            return children.stream()
                    .map(child -> new BudgetPlanningLine(child.key(), child.direction(), child.amount(), child.frequency()))
                    .toList();
        }
        return List.of(new BudgetPlanningLine(key, direction, amount, frequency));
    }
}
