/*
 * Holds the portfolio detail state in four value signals: the selected snapshot range with a
 * revision counter, the loaded snapshots, the load status and the performance result. Loading
 * follows beginLoading, then historyLoaded or loadFailed, and a later calculation can report
 * calculationFailed or a result. Any change of range through setSelection drops the result and
 * bumps the revision. setFrom and setTo keep the opening snapshot strictly before the closing one
 * by moving the other end, and callers get read-only signals or peeked values.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.finance.dto.portfolio.PortfolioPerformanceResult;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;

import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Owns the mutable portfolio detail view state and exposes narrow signals and
 * transitions.
 */
public class PortfolioViewState implements Serializable {

    /**
     * The revision starts at 1 and grows by one with each change of range.
     */
    private final ValueSignal<SnapshotRange> snapshotRange =
            new ValueSignal<>(new SnapshotRange(null, null, 1L));
    private final ValueSignal<List<PortfolioSnapshot>> snapshots = new ValueSignal<>(List.of());
    private final ValueSignal<PortfolioDetailStatus> detailStatus =
            new ValueSignal<>(PortfolioDetailStatus.LOADING);
    private final ValueSignal<PortfolioPerformanceResult> performanceResult = new ValueSignal<>(null);

    Signal<List<PortfolioSnapshot>> snapshotsSignal() {
        return snapshots.asReadonly();
    }

    Signal<PortfolioDetailStatus> detailStatusSignal() {
        return detailStatus.asReadonly();
    }

    List<PortfolioSnapshot> getSnapshots() {
        return snapshots.peek();
    }

    PortfolioDetailStatus getDetailStatus() {
        return detailStatus.peek();
    }

    /**
     * The status is set to LOADING before the range is cleared, so setSelection's
     * CALCULATION_FAILED-to-LOADED step cannot fire during a reload; the revision only grows if a
     * range was selected.
     */
    void beginLoading() {
        performanceResult.set(null);
        detailStatus.set(PortfolioDetailStatus.LOADING);
        snapshots.set(List.of());
        setSelection(null, null);
    }

    /**
     * The current selection is left untouched here; callers choose a range afterwards.
     */
    void historyLoaded(List<PortfolioSnapshot> values) {
        // Stored as an unmodifiable copy, and a null list or null element throws.
        snapshots.set(List.copyOf(values));
        detailStatus.set(PortfolioDetailStatus.LOADED);
    }

    void loadFailed() {
        performanceResult.set(null);
        detailStatus.set(PortfolioDetailStatus.LOAD_FAILED);
    }

    void calculationFailed() {
        performanceResult.set(null);
        detailStatus.set(PortfolioDetailStatus.CALCULATION_FAILED);
    }

    public PortfolioSnapshot getFrom() {
        return snapshotRange.peek().from();
    }

    public PortfolioSnapshot getTo() {
        return snapshotRange.peek().to();
    }

    public PortfolioPerformanceResult getPerformanceResult() {
        return performanceResult.peek();
    }

    public long getRefreshRevision() {
        return snapshotRange.peek().refreshRevision();
    }

    Signal<SnapshotRange> snapshotRangeSignal() {
        return snapshotRange.asReadonly();
    }

    Signal<PortfolioSnapshot> fromSignal() {
        return snapshotRange.map(SnapshotRange::from);
    }

    Signal<PortfolioSnapshot> toSignal() {
        return snapshotRange.map(SnapshotRange::to);
    }

    public Signal<PortfolioPerformanceResult> performanceResultSignal() {
        return performanceResult.asReadonly();
    }

    public void setFrom(PortfolioSnapshot from) {
        PortfolioSnapshot to = getTo();
        // Moves the closing valuation to the earliest snapshot after the new opening one.
        if (from != null && to != null && !isBefore(from, to)) {
            // For example with snapshots in January, March and June and a closing of March,
            // choosing March as opening moves the closing to June, and choosing June clears it to
            // null.
            to = getSnapshots().stream()
                    .filter(snapshot -> isBefore(from, snapshot))
                    .min(Comparator.comparing(PortfolioSnapshot::getSnapshotDate))
                    .orElse(null);
        }
        setSelection(from, to);
    }

    public void setTo(PortfolioSnapshot to) {
        PortfolioSnapshot from = getFrom();
        // Moves the opening valuation to the latest snapshot before the new closing one.
        if (to != null && from != null && !isBefore(from, to)) {
            // For example with snapshots in January, March and June and an opening of March,
            // choosing March as closing moves the opening to January, and choosing January clears
            // it to null.
            from = getSnapshots().stream()
                    .filter(snapshot -> isBefore(snapshot, to))
                    .max(Comparator.comparing(PortfolioSnapshot::getSnapshotDate))
                    .orElse(null);
        }
        setSelection(from, to);
    }

    /**
     * Returns dated snapshots strictly before the latest date, so any that share the latest date
     * and any undated ones are left out; with no dated snapshots the result is empty.
     */
    List<PortfolioSnapshot> openingValuations() {
        PortfolioSnapshot latest = getSnapshots().stream()
                .filter(snapshot -> snapshot.getSnapshotDate() != null)
                .max(Comparator.comparing(PortfolioSnapshot::getSnapshotDate))
                .orElse(null);
        return getSnapshots().stream()
                .filter(snapshot -> isBefore(snapshot, latest))
                .toList();
    }

    /**
     * Mirrors openingValuations: dated snapshots strictly after the earliest date, empty when none
     * are dated.
     */
    List<PortfolioSnapshot> closingValuations() {
        PortfolioSnapshot earliest = getSnapshots().stream()
                .filter(snapshot -> snapshot.getSnapshotDate() != null)
                .min(Comparator.comparing(PortfolioSnapshot::getSnapshotDate))
                .orElse(null);
        return getSnapshots().stream()
                .filter(snapshot -> isBefore(earliest, snapshot))
                .toList();
    }

    /**
     * Does nothing when both ends are unchanged; otherwise it clears the stale result, turns a
     * calculation failure back into LOADED, and stores a new range with the revision raised, for
     * example from 1 to 2.
     */
    public void setSelection(PortfolioSnapshot from, PortfolioSnapshot to) {
        SnapshotRange current = snapshotRange.peek();
        if (!Objects.equals(current.from(), from) || !Objects.equals(current.to(), to)) {
            performanceResult.set(null);
            if (detailStatus.peek() == PortfolioDetailStatus.CALCULATION_FAILED) {
                detailStatus.set(PortfolioDetailStatus.LOADED);
            }
            snapshotRange.set(
                    new SnapshotRange(from, to, current.refreshRevision() + 1L));
        }
    }

    /**
     * A null result leaves the status as it was, and a non-null result also clears any failure
     * status.
     */
    public void setPerformanceResult(PortfolioPerformanceResult result) {
        performanceResult.set(result);
        if (result != null) {
            detailStatus.set(PortfolioDetailStatus.LOADED);
        }
    }

    /**
     * Strict date comparison that returns false when either snapshot or either date is null, so
     * undated snapshots never count as before or after anything.
     */
    private static boolean isBefore(PortfolioSnapshot from, PortfolioSnapshot to) {
        return from != null && to != null && from.getSnapshotDate() != null
                && to.getSnapshotDate() != null
                && from.getSnapshotDate().isBefore(to.getSnapshotDate());
    }

    /**
     * refreshRevision gives every selection change a distinct value, and the getter exposes it to
     * callers.
     */
    record SnapshotRange(
            PortfolioSnapshot from,
            PortfolioSnapshot to,
            long refreshRevision)
            implements Serializable {
    }
}
