package ch.horizon.ui.finance.service.consulting;

import com.vaadin.flow.component.icon.VaadinIcon;

/** Aktion am Beratungs-Cockpit mit Vaadin-Icon. */
public record ConsultingAction(ConsultingActionType type, String labelKey, VaadinIcon icon, boolean enabled) {
}
