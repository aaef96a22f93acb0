package ch.horizon.ui.base.workbench;

import com.vaadin.flow.component.icon.VaadinIcon;

/// An action offered for a grid row.
public record WorkbenchGridAction(VaadinIcon icon, String label, Runnable command, boolean enabled, boolean destructive) {}
