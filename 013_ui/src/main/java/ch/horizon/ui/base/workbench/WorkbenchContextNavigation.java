package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Nav;
import com.vaadin.flow.component.icon.VaadinIcon;

/// Back navigation to a parent destination, hidden until a destination is set.
public final class WorkbenchContextNavigation extends Nav {

  private final Button back = new Button(VaadinIcon.ARROW_LEFT.create());

  public WorkbenchContextNavigation(final Runnable navigateBack) {
    addClassName("flow-workbench-context-navigation");

    back.addClassName("flow-workbench-context-link");
    back.addThemeVariants(ButtonVariant.LUMO_TERTIARY_INLINE);
    back.addClickListener(event -> navigateBack.run());

    add(back);
    // Starts hidden; only setDestination makes it visible, and nothing here hides it again.
    setVisible(false);
  }

  /// Labels the back action with the destination and shows the navigation.
  public void setDestination(final String label) {
    back.setText(label);
    back.setAriaLabel(label);
    back.setTooltipText(label);
    // The nav landmark gets the destination as its name too, not only the button.
    getElement().setAttribute("aria-label", label);
    setVisible(true);
  }
}
