/*
 * One overview metric; the view sorts metrics ascending by order.
 */
package ch.horizon.ui.base.dashboard;

import com.vaadin.flow.component.Component;

public record DashboardMetric(int order, String label, Component value, Component context) {}
