/*
 * A large dialog that shows a simulation report supplied as an HTML string. The report is wrapped
 * in a div carrying the report's CSS class and placed in a padded full-size layout, with no extra
 * footer buttons.
 */
package ch.horizon.ui.finance.dialog.simulation;

import ch.horizon.ui.base.dialog.StandardDialog;

import com.vaadin.flow.component.Html;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class SimulationReportDialog extends StandardDialog {

    /**
     * Creates a report dialog showing the given report HTML.
     */
    public SimulationReportDialog(String title, String reportHtml) {
        super(title, createContent(reportHtml), createCloseButton());
        // The width is fixed at 1000px and the height is 90% of the viewport; the full-size
        // content layout fills that area.
        setWidth("1000px");
        setHeight("90vh");
    }
    
    private static VerticalLayout createContent(String reportHtml) {
        var layout = new VerticalLayout();
        layout.setPadding(true);
        layout.setSpacing(true);
        layout.setSizeFull();
        
        // Report content
        Div contentDiv = new Div();
        contentDiv.setWidthFull();
        // Vaadin's Html component needs exactly one root element; the wrapping div provides it
        // even when the report has several top-level elements.
        contentDiv.add(new Html("<div class='simulation-report-content'>" + reportHtml + "</div>"));
        
        layout.add(contentDiv);
        
        return layout;
    }
    
    private static Button[] createCloseButton() {
        var btnClose = new Button("Schließen", e -> {
        });
        // The created button is not passed on; the dialog gets no extra footer buttons
        return new Button[0];
    }

    @Override
    public String getI18nPrefix() {
        return "projection.detail.view.dialog.simulationReport.";
    }
}
