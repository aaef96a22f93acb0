/*
 * Builds a read-only dialog explaining one diagnostic for a consulting case: the message, the
 * suggested next step, and the case's active projection scenario, start date and target year. The
 * body is assembled by a static helper because the super constructor call must receive the
 * finished content before the instance exists. All labels come from one i18n prefix, which the
 * dialog also reports through getI18nPrefix.
 */
package ch.horizon.ui.finance.view.consulting.dialogs;

import ch.horizon.ui.base.dialog.StandardDialog;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.shared.ConsultingCockpitComponents;
import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;

public final class ConsultingDiagnosticDetailsDialog extends StandardDialog {

    /**
     * Shared by text() lookups and getI18nPrefix, so a key such as "next" resolves under this
     * prefix.
     */
    private static final String PREFIX = "consulting.cockpit.view.diagnostic.details.";

    public ConsultingDiagnosticDetailsDialog(
            ConsultingCockpitCase item,
            String message,
            String suggestedAction) {
        // A throwaway Div serves as i18n owner for the title because `this` cannot be used before
        // super() returns; the empty button array gives the dialog no extra buttons.
        super(
                text(new Div(), "title"),
                content(item, message, suggestedAction),
                new Button[0]);
    }

    @Override
    public String getI18nPrefix() {
        return PREFIX;
    }

    /**
     * The free-text message goes first as a plain paragraph, followed by four labelled blocks in
     * fixed order: next step, scenario, start, end.
     */
    private static Div content(ConsultingCockpitCase item, String message, String suggestedAction) {
        Div content = new Div();
        content.add(new Paragraph(message));
        content.add(
                ConsultingCockpitComponents.textBlock(text(content, "next"), suggestedAction),
                ConsultingCockpitComponents.textBlock(text(content, "scenario"), item.activeProjectionScenarioName()),
                ConsultingCockpitComponents.textBlock(
                        text(content, "start"),
                        FormatUtil.formatDate(item.activeProjectionSimulationStart(), UIContext.localeSignal().peek())),
                ConsultingCockpitComponents.textBlock(
                        text(content, "end"),
                        item.activeProjectionTargetYear() != null
                                ? item.activeProjectionTargetYear().toString()
                                : text(content, "unknown")));
        return content;
    }

    /**
     * Resolves one label key under PREFIX, with owner as the component the builder uses for
     * lookup.
     */
    private static String text(Div owner, String key) {
        return new I18nBuilder(owner, PREFIX).key(key).get();
    }
}
