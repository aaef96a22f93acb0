/*
 * Adds a header illustration through the shared workbench helper and then tags the header and its
 * matching children with finance-specific CSS classes, so finance styles can target them.
 */
package ch.horizon.ui.finance.view.support;

import ch.horizon.ui.base.workbench.WorkbenchHeaderIllustration;
import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.html.Div;

public final class FinanceHeaderIllustration {

    private FinanceHeaderIllustration() {
    }

    public static void addTo(Div header, String motif, I18nBuilder introductionTitle) {
        // A motif of "income" gives "horizon-theme/finance/images/header-income.webp".
        String path = "horizon-theme/finance/images/header-" + motif + ".webp";
        addFromPath(header, path, introductionTitle);
    }

    public static void addFromPath(Div header, String imagePath, I18nBuilder introductionTitle) {
        WorkbenchHeaderIllustration.addFromPath(header, imagePath, introductionTitle);
        header.addClassName("finance-illustrated-header");
        // Only direct children of the header are checked, after the workbench helper has added its
        // elements. Each recognised workbench class gets its finance counterpart added alongside
        // it, not in its place.
        header.getChildren().forEach(child -> {
            if (child.hasClassName("workbench-header-introduction-title")) {
                child.addClassName("finance-header-introduction-title");
            }
            if (child.hasClassName("workbench-header-veil")) {
                child.addClassName("finance-header-veil");
            }
            if (child.hasClassName("workbench-header-illustration")) {
                child.addClassName("finance-header-illustration");
            }
        });
    }
}
