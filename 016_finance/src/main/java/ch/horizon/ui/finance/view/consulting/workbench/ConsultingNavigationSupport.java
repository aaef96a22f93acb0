/*
 * Builds Navigator records, which are pairs of Long consumers for opening a simulation or a
 * comparison. The factory based on State reads the selected case and active step each time a
 * consumer runs, not when it is built. It then navigates to SimulationCockpitView with
 * return-context query parameters. The overload that takes only the service uses a new State with
 * no selection, so simulations open without context and comparisons do nothing.
 */
package ch.horizon.ui.finance.view.consulting.workbench;

import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingPlanningPhase;
import ch.horizon.ui.finance.view.projection.SimulationCockpitView;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.router.QueryParameters;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

/** Builds navigators that open simulations and comparisons for the selected consulting case. */
public final class ConsultingNavigationSupport {

    private ConsultingNavigationSupport(){}

    public static Navigator navigator(NavigationService navigationService){
        return navigator(navigationService,ConsultingCockpitStateSupport.state());
    }

    /** Passes the selected case and its planning phase as return context when opening a simulation or comparison. */
    public static Navigator navigator(
            NavigationService navigationService,
            ConsultingCockpitStateSupport.State state
    ){
        // Both lambdas capture the state, so they always use the selection that is current at the
        // moment of navigation.
        return navigator(
                projectionId->{
                    ConsultingCockpitCase selected=state.selectedCase();
                    // Uses empty parameters when there is no selected case or no plan id;
                    // otherwise the context holds the plan id, the phase of the active step and
                    // the given projection id.
                    QueryParameters parameters=selected==null||selected.financialPlanId()==null?
                            QueryParameters.empty():
                            new ConsultingReturnContext(
                                    selected.financialPlanId(),
                                    ConsultingPlanningPhase.forStep(state.activeStep()),
                                    projectionId).parameters();
                    navigationService.navigate(
                            SimulationCockpitView.class,projectionId,parameters);
                },
                projectionId->{
                    ConsultingCockpitCase item=state.selectedCase();
                    // The comparison ignores its argument and uses the selected case's active
                    // projection; it returns without navigating when there is none.
                    if(item==null||item.activeProjectionId()==null)return;
                    ConsultingReturnContext context=new ConsultingReturnContext(
                            item.financialPlanId(),
                            ConsultingPlanningPhase.forStep(state.activeStep()),
                            item.activeProjectionId());
                    // The context parameters are copied into a mutable LinkedHashMap so that
                    // "view" and "compare" can be added after them in order; put replaces any
                    // existing key with the same name.
                    LinkedHashMap<String,List<String>> parameters=
                            new LinkedHashMap<>(context.parameters().getParameters());
                    parameters.put("view",List.of("comparison"));
                    // If the active projection is the baseline, the comparison uses the proposal;
                    // otherwise it uses the baseline. Example: active 5, baseline 5, proposal 9
                    // gives compare=9, while active 9 gives compare=5.
                    Long alternative=item.activeProjectionId()
                            .equals(item.baselineProjectionId())?
                            item.proposalProjectionId():item.baselineProjectionId();
                    // A missing alternative leaves out the compare parameter; the comparison view
                    // still opens.
                    if(alternative!=null)
                        parameters.put("compare",List.of(alternative.toString()));
                    navigationService.navigate(
                            SimulationCockpitView.class,item.activeProjectionId(),
                            new QueryParameters(parameters));
                }
        );
    }

    public static Navigator navigator(
            Consumer<Long> simulationNavigator,
            Consumer<Long> comparisonNavigator
    ){return new Navigator(simulationNavigator,comparisonNavigator);}

    public record Navigator(
            Consumer<Long> simulationNavigator,
            Consumer<Long> comparisonNavigator
    ){
        public void openSimulation(Long projectionId){simulationNavigator.accept(projectionId);}

        public void openComparison(Long projectionId){comparisonNavigator.accept(projectionId);}
    }
}
