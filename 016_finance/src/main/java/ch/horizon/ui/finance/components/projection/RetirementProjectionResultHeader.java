package ch.horizon.ui.finance.components.projection;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;

/**
 * Title block for retirement projection results.
 */
public final class RetirementProjectionResultHeader extends Div {

	private final Span eyebrowText = new Span();
	private final H3 heading = new H3();
	private final Paragraph description = new Paragraph();

	/**
	 * @param eyebrow
	 *            small context above the title
	 * @param title
	 *            main projection result title
	 * @param copy
	 *            localized explanation below the title
	 */
	public RetirementProjectionResultHeader(String eyebrow, String title, String copy) {
		addClassName("retirement-projection-result-header");

		// Null texts become empty strings so the elements always exist and can be reused through
		// the accessors.
		eyebrowText.setText(eyebrow != null ? eyebrow : "");
		eyebrowText.addClassName("retirement-projection-result-eyebrow");
		heading.setText(title != null ? title : "");
		heading.addClassName("retirement-projection-result-title");
		description.setText(copy != null ? copy : "");
		description.addClassName("retirement-projection-result-copy");
		// A null or blank description starts hidden.
		description.setVisible(copy != null && !copy.isBlank());

		add(eyebrowText, heading, description);
	}

	/** Adds optional result-scoped controls inside the title block. */
	public void addSupportingContent(Component... components) {
		// Components are appended after the description, inside the title block.
		add(components);
	}

	/** Returns the reusable eyebrow label. */
	public Span eyebrow() {
		return eyebrowText;
	}

	/** Returns the reusable projection title label. */
	public H3 title() {
		return heading;
	}

	/** Makes the description visible and returns it. */
	public Paragraph copy() {
		// Calling this shows the paragraph even when its text is still blank, so callers should
		// fill it.
		description.setVisible(true);
		return description;
	}
}
