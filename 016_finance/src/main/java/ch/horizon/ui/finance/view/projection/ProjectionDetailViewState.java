/*
 * Holds the projection detail view's data as Vaadin signals: portfolio members, target
 * allocations, a timeline that combines cash-flow streams and goals, and a refresh counter. Public
 * getters read current values with peek, while the package-level signal accessors return read-only
 * or mapped signals for binding. Every setter stores an unmodifiable copy, and null becomes an
 * empty list. Streams and goals share one signal, so writing one of them rebuilds the record and
 * keeps the other, and updateAll replaces both in a single write.
 */
package ch.horizon.ui.finance.view.projection;

import ch.horizon.finance.model.cashflow.CashflowSource;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionTargetAllocation;

import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.util.List;

public class ProjectionDetailViewState implements Serializable {

    /**
     * Every signal starts with a non-null value, so the getters never return null, even before the
     * first set.
     */
    private final ValueSignal<List<ProjectionPortfolio>> members = new ValueSignal<>(List.of());
    private final ValueSignal<List<ProjectionTargetAllocation>> targetAllocations =
        new ValueSignal<>(List.of());
    private final ValueSignal<TimelineState> timeline = new ValueSignal<>(TimelineState.empty());
    /**
     * Only the changes in this counter matter, not its value: subscribers react to each increment.
     */
    private final ValueSignal<Long> refreshRevision = new ValueSignal<>(0L);

    public List<ProjectionPortfolio> getMembers() {

        return members.peek();

    }

    public List<ProjectionTargetAllocation> getTargetAllocations() {

        return targetAllocations.peek();

    }

    public List<CashflowSource> getStreams() {

        return timeline.peek().streams();

    }

    public List<FinancialGoal> getGoals() {

        return timeline.peek().goals();

    }

    public long getRefreshRevision() {

        return refreshRevision.peek();

    }

    Signal<List<ProjectionPortfolio>> membersSignal() {

        return members.asReadonly();

    }

    Signal<List<ProjectionTargetAllocation>> targetAllocationsSignal() {

        return targetAllocations.asReadonly();

    }

    Signal<TimelineState> timelineSignal() {

        return timeline.asReadonly();

    }

    /**
     * Derived from the timeline signal, so it follows every write to the timeline, including one
     * made by setGoals.
     */
    Signal<List<CashflowSource>> streamsSignal() {

        return timeline.map(TimelineState::streams);

    }

    Signal<List<FinancialGoal>> goalsSignal() {

        return timeline.map(TimelineState::goals);

    }

    public Signal<Long> refreshRevisionSignal() {

        return refreshRevision.asReadonly();

    }

    public void setMembers(List<ProjectionPortfolio> members) {

        this.members.set(immutableCopy(members));

    }

    public void setTargetAllocations(List<ProjectionTargetAllocation> targetAllocations) {

        this.targetAllocations.set(immutableCopy(targetAllocations));

    }

    /**
     * Reads the current record and builds a new one with the same goals; the record constructor
     * copies the streams and turns null into an empty list.
     */
    public void setStreams(List<CashflowSource> streams) {

        timeline.update(current -> new TimelineState(streams, current.goals()));

    }

    public void setGoals(List<FinancialGoal> goals) {

        timeline.update(current -> new TimelineState(current.streams(), goals));

    }

    /**
     * Members and target allocations are two separate signal writes, while streams and goals land
     * together in one.
     */
    public void updateAll(
        List<ProjectionPortfolio> members,
        List<ProjectionTargetAllocation> targetAllocations,
        List<CashflowSource> streams,
        List<FinancialGoal> goals) {

        setMembers(members);
        setTargetAllocations(targetAllocations);
        // Setting the timeline directly, rather than calling setStreams and then setGoals, means
        // timeline observers never see new streams paired with old goals.
        timeline.set(new TimelineState(streams, goals));

    }

    public void requestRefresh() {

        // Each call adds one to the counter, for example 0 to 1 to 2, so any change is noticed
        // even when the data lists stay equal.
        refreshRevision.update(current -> current + 1L);

    }

    private static <T> List<T> immutableCopy(List<T> values) {

        // List.copyOf throws NullPointerException if any element is null, so callers must pass
        // lists with no null entries.
        return values == null ? List.of() : List.copyOf(values);

    }

    record TimelineState(List<CashflowSource> streams, List<FinancialGoal> goals)
        implements Serializable {

        /**
         * The compact constructor normalizes both lists, so every TimelineState holds
         * unmodifiable, non-null lists however it was created.
         */
        TimelineState {

            streams = immutableCopy(streams);
            goals = immutableCopy(goals);

        }

        private static TimelineState empty() {

            return new TimelineState(List.of(), List.of());

        }

    }

}
