/*
 * Keeps the consulting cockpit state in one immutable Snapshot inside a ValueSignal, with a
 * separate flag for the details view. Each setter reads the current snapshot with peek and writes
 * a new Snapshot that copies the fields it does not change, so signals derived from the snapshot
 * change together. Step changes go through availableStep, which falls back to DATA_CHECK when the
 * requested step's phase is not available for the selected case. phaseOverview starts true.
 * selectPhase sets it to true, setActiveStep clears it, and setSelection may raise it.
 */
package ch.horizon.ui.finance.view.consulting.workbench;

import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingPlanningPhase;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingWorkflowStep;

import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.util.List;

/** Holds the case list, selected case, active step and details drill-down together. */
public final class ConsultingCockpitStateSupport {

    private ConsultingCockpitStateSupport(){}

    /**
     * Each call creates an independent state, so collaborators must share one instance to see the
     * same selection.
     */
    public static State state(){
        return new State();
    }

    public static final class State {
        private final ValueSignal<Snapshot> snapshot=new ValueSignal<>(Snapshot.empty());
        private final ValueSignal<Boolean> detailsOpen=new ValueSignal<>(false);

        public void showDetails(){detailsOpen.set(true);}

        public void showList(){detailsOpen.set(false);}

        public Signal<Boolean> detailsOpenSignal(){return detailsOpen.asReadonly();}

        /**
         * peek does not register a dependency, so computed signals and effects must use
         * casesSignal instead.
         */
        public List<ConsultingCockpitCase> cases(){return snapshot.peek().cases();}

        /**
         * Keeps the current selection, even if the selected case is not in the new list.
         */
        public void setCases(List<ConsultingCockpitCase> cases){
            Snapshot current=snapshot.peek();
            snapshot.set(new Snapshot(
                    cases,current.selectedCase(),current.activeStep(),current.phaseOverview()));
        }

        public ConsultingCockpitCase selectedCase(){return snapshot.peek().selectedCase();}

        /**
         * Clearing the selection also clears the step; otherwise the current step is kept and
         * checked again by setSelection.
         */
        public void setSelectedCase(ConsultingCockpitCase selectedCase){
            Snapshot current=snapshot.peek();
            setSelection(selectedCase,selectedCase==null?null:current.activeStep());
        }

        public ConsultingWorkflowStep activeStep(){return snapshot.peek().activeStep();}

        /**
         * Does nothing when the phase is not available for the selected case. Otherwise it jumps
         * to the phase's entry step and turns the overview on. A null phase fails on the
         * isAvailable call.
         */
        public void selectPhase(ConsultingPlanningPhase phase){
            Snapshot current=snapshot.peek();
            if(!phase.isAvailable(current.selectedCase()))return;
            snapshot.set(new Snapshot(current.cases(),current.selectedCase(),phase.entryStep(),true));
        }

        public Signal<Boolean> phaseOverviewSignal(){return snapshot.map(Snapshot::phaseOverview);}

        public Signal<ConsultingPlanningPhase> activePhaseSignal(){
            return snapshot.map(value->ConsultingPlanningPhase.forStep(value.activeStep()));
        }

        /**
         * Always clears the overview flag; the requested step may be replaced by DATA_CHECK.
         */
        public void setActiveStep(ConsultingWorkflowStep activeStep){
            Snapshot current=snapshot.peek();
            ConsultingWorkflowStep target=availableStep(current.selectedCase(),activeStep);
            snapshot.set(new Snapshot(current.cases(),current.selectedCase(),target,false));
        }

        /**
         * The overview flag becomes true if the step was replaced, if the plan id changed, or if
         * it was already true. Example: moving from plan 7 to plan 8 with an allowed step sets it
         * to true; keeping plan 7 with an allowed step and the flag false leaves it false.
         */
        public void setSelection(ConsultingCockpitCase selectedCase,ConsultingWorkflowStep activeStep){
            Snapshot current=snapshot.peek();
            Long previousId=current.selectedCase()==null?null:current.selectedCase().financialPlanId();
            Long nextId=selectedCase==null?null:selectedCase.financialPlanId();
            ConsultingWorkflowStep target=availableStep(selectedCase,activeStep);
            snapshot.set(new Snapshot(
                    current.cases(),selectedCase,target,
                    target!=activeStep||!java.util.Objects.equals(previousId,nextId)||
                            current.phaseOverview()));
        }

        /**
         * With no selected case, the requested step is returned unchanged and no phase check
         * happens.
         */
        private ConsultingWorkflowStep availableStep(
                ConsultingCockpitCase selectedCase,ConsultingWorkflowStep requestedStep
        ){
            return selectedCase!=null&&!ConsultingPlanningPhase.forStep(requestedStep)
                    .isAvailable(selectedCase)?ConsultingWorkflowStep.DATA_CHECK:
                    requestedStep;
        }

        public Signal<List<ConsultingCockpitCase>> casesSignal(){
            return snapshot.map(Snapshot::cases);
        }

        public Signal<ConsultingCockpitCase> selectedCaseSignal(){
            return snapshot.map(Snapshot::selectedCase);
        }

        public Signal<ConsultingWorkflowStep> activeStepSignal(){
            return snapshot.map(Snapshot::activeStep);
        }
    }

    private record Snapshot(
            List<ConsultingCockpitCase> cases,ConsultingCockpitCase selectedCase,
            ConsultingWorkflowStep activeStep,boolean phaseOverview
    )implements java.io.Serializable{
        /**
         * A null list becomes empty; otherwise it is copied into an unmodifiable list, and
         * List.copyOf throws on null elements.
         */
        private Snapshot{cases=cases==null?List.of():List.copyOf(cases);}

        private static Snapshot empty(){
            return new Snapshot(List.of(),null,null,true);
        }
    }
}
