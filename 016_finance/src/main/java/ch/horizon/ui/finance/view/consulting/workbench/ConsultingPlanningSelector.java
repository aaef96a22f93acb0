/*
 * A vertical layout with a combo box that lists the baseline and proposal variants of the selected
 * case, plus a note paragraph. The options are recomputed from the selected-case signal and the
 * locale. The combo's value follows the case's active projection id. When the user picks a
 * different option, only the select consumer is called with its projection id; this class never
 * writes the state itself. The note shows while the active projection is set and is not the
 * baseline.
 */
package ch.horizon.ui.finance.view.consulting.workbench;

import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.signals.Signal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/** Lets the user pick the baseline or a proposal variant as the active planning version. */
public final class ConsultingPlanningSelector extends VerticalLayout {

    private static final String PREFIX="consulting.cockpit.view.planning.";

    private final ComboBox<Option> selection=new ComboBox<>();
    private final Paragraph scope=new Paragraph();

    public ConsultingPlanningSelector(
            ConsultingCockpitStateSupport.State state,Consumer<Long> select
    ){
        setPadding(false);setSpacing(false);setWidthFull();
        selection.setWidthFull();selection.setItemLabelGenerator(Option::label);
        // The locale value is unused; mapping over the locale signal makes text run again after a
        // locale change.
        Signal<String> label=UIContext.localeSignal().map(locale->text("selector"));
        selection.getElement().bindAttribute("label",label);
        selection.getElement().bindAttribute("aria-label",label);
        // Reading the locale signal here makes the options, and so their translated labels,
        // rebuild after a locale change.
        Signal<List<Option>> options=Signal.computed(()->{
            UIContext.localeSignal().get();return options(state.selectedCaseSignal().get());});
        // Hidden when there is no case, or when neither the baseline nor any variant has a
        // projection id.
        selection.bindVisible(options.map(items->!items.isEmpty()));
        // null when no case is selected or no option matches the active projection id.
        Signal<Option> current=Signal.computed(()->{
            ConsultingCockpitCase item=state.selectedCaseSignal().get();
            return options.get().stream()
                    .filter(option->item!=null&&
                            Objects.equals(option.id(),item.activeProjectionId()))
                    .findFirst().orElse(null);});
        Signal.effect(selection,()->selection.setItems(options.get()));
        // The write callback passes on only a non-null value that differs from the current option,
        // so clearing the combo or picking the same option again does not call select.
        selection.bindValue(current,value->{
            if(value!=null&&!Objects.equals(value,current.peek()))select.accept(value.id());});
        scope.addClassName("flow-workbench-section-copy");
        scope.bindText(UIContext.localeSignal().map(locale->text("shared-data")));
        scope.bindVisible(state.selectedCaseSignal().map(value->value!=null&&
                value.hasActiveProjection()&&!Objects.equals(
                        value.activeProjectionId(),value.baselineProjectionId())));
        add(selection,scope);
    }

    /**
     * The baseline comes first, followed by the variants that have a projection id, sorted by name
     * without regard to case, with a null name sorted as empty. Example: names "beta", "Alpha" and
     * null are listed as null, then "Alpha", then "beta". The returned list cannot be modified.
     */
    public static List<Option> options(ConsultingCockpitCase item){
        if(item==null)return List.of();
        List<Option> result=new ArrayList<>();
        if(item.baselineProjectionId()!=null)
            result.add(new Option(item.baselineProjectionId(),text("baseline")));
        item.proposalVariants().stream()
                .filter(variant->variant.projectionId()!=null)
                .sorted(Comparator.comparing(
                        variant->variant.name()==null?"":variant.name(),
                        String.CASE_INSENSITIVE_ORDER))
                .forEach(variant->result.add(new Option(
                        variant.projectionId(),variant.name()==null?text("variant"):
                                text("variant")+" · "+variant.name())));
        return List.copyOf(result);
    }

    private static String text(String key){
        return new I18nBuilder(new Div(),PREFIX).key(key).get();
    }

    /**
     * Record equality compares both the id and the label, which the change check in the
     * constructor relies on.
     */
    public record Option(Long id,String label){}
}
