package ch.horizon.ui.base.workbench;

import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Paragraph;

/**
 * Shared workbench header factory with a decorative illustration.
 *
 * <ul>
 *   <li>The image is purely decorative ({@code alt=""} with {@code aria-hidden}), so assistive
 *       technology reads the title instead.</li>
 *   <li>The view supplies only the image path and its translation keys.</li>
 * </ul>
 */
public final class WorkbenchHeaderIllustration {

    private WorkbenchHeaderIllustration() {
    }

    /**
     * Creates the shared workbench heading with title, description and the illustration
     * added by {@link #addFromPath}.
     */
    public static Div create(String imagePath, I18nBuilder placeholder,
                             I18nBuilder heading, I18nBuilder subtitle) {
        H1 title = new H1();
        title.addClassName("flow-workbench-title");
        // The H1 shows the placeholder text, while the heading key is used for the introduction
        // title added by addFromPath.
        placeholder.bindText(title);
        Div titleRow = new Div(title);
        titleRow.addClassName("flow-reference-title-row");
        Paragraph copy = new Paragraph();
        copy.addClassName("flow-workbench-copy");
        subtitle.bindText(copy);
        Div text = new Div(titleRow, copy);
        text.addClassName("flow-workbench-hero-text");
        Div header = new Div(text);
        header.addClassNames("header", "flow-workbench-hero", "flow-entity-workbench-hero",
                "flow-reference-heading");
        // Runs after the hero text is in place, so the description paragraph already exists when
        // addFromPath moves it.
        addFromPath(header, imagePath, heading);
        return header;
    }

    /** Adds the introduction title, veil and decorative illustration to the header. */
    public static void addFromPath(Div header, String imagePath, I18nBuilder heading) {
        H2 visualTitle = new H2();
        visualTitle.addClassName("workbench-header-introduction-title");
        heading.bindText(visualTitle);

        Div veil = new Div();
        veil.addClassName("workbench-header-veil");
        veil.getElement().setAttribute("aria-hidden", "true");
        // Empty alt together with aria-hidden keeps the image out of the accessibility tree.
        Image image = new Image(imagePath, "");
        image.addClassName("workbench-header-illustration");
        image.getElement().setAttribute("aria-hidden", "true");
        // Fixed size attributes let the browser reserve a 240 by 160 box before the image loads.
        image.getElement().setAttribute("width", "240");
        image.getElement().setAttribute("height", "160");

        header.addClassName("workbench-illustrated-header");
        // Appended after the hero text, in the order title, veil, image.
        header.add(visualTitle, veil, image);
        // A page header takes the introduction title itself and keeps its description where it is.
        if (header instanceof WorkbenchPageHeader pageHeader) {
            pageHeader.setIntroduction(visualTitle);
            return;
        }

        // Move the description paragraph out of the hero text so it follows the illustration.
        header.getChildren()
                .filter(child -> child.hasClassName("flow-workbench-hero-text"))
                .flatMap(Component::getChildren)
                .filter(node -> node.hasClassName("flow-workbench-copy"))
                .findFirst()
                .ifPresent(header::add);
    }

}
