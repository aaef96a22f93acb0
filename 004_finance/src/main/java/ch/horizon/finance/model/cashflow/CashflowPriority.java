/*
 * Ranks cashflow kinds with numbers from 10 to 50 in steps of ten, exposed as the execution
 * priority.
 */
package ch.horizon.finance.model.cashflow;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum CashflowPriority {
    INFLOW(10),
    FIXED_EXPENSE(20),
    ESSENTIAL_GOAL(30),
    LIFESTYLE_GOAL(40),
    LUXURY_GOAL(50);

    private final int value;

    public int getExecutionPriority() {
        return value;
    }
}
