/*
 * Overview work item; only the three lowest priority values are shown.
 */
package ch.horizon.ui.base.dashboard;

import com.vaadin.flow.component.Component;

public record DashboardTask(int priority, Component content) {}
