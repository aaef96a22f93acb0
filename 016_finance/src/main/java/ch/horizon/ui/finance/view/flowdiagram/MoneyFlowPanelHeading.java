/*
 * Builds a panel heading that groups a status badge with a title, followed by optional action
 * buttons in the tertiary style. One action sits directly beside the text, two or more go into a
 * shared actions container, and with none only the text group is shown.
 */
package ch.horizon.ui.finance.view.flowdiagram;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;

final class MoneyFlowPanelHeading extends Div {
    MoneyFlowPanelHeading(Badge status, Component title, Button... actions) {
        addClassName("money-flow-view__panel-heading");
        Div copy = new Div(status, title);
        copy.addClassName("money-flow-view__heading-copy");
        copy.addClassName("ref-money-flow-panel-heading-copy");
        // title can be any Component, so the class is added through its element's class list
        // rather than through addClassName.
        title.getElement().getClassList().add("ref-money-flow-panel-heading-title");
        status.addClassName("ref-money-flow-panel-heading-status");
        add(copy);
        if (actions.length == 1) {
            configureAction(actions[0]);
            add(actions[0]);
            return;
        }
        if (actions.length > 1) {
            Div actionGroup = new Div();
            actionGroup.addClassName("money-flow-view__panel-actions");
            for (Button action : actions) {
                configureAction(action);
                actionGroup.add(action);
            }
            add(actionGroup);
        }
    }

    private void configureAction(Button action) {
        action.addClassName("money-flow-view__panel-action");
        action.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
    }
}
