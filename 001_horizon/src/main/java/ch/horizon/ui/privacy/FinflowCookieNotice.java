/*
 * Builds a dismissible cookie banner with a shield icon, a translated title and message, a link
 * and a confirm button. Clicking the button hides the banner and writes a one-year cookie on the
 * current response, which the UI init listener later reads to decide whether to attach the banner
 * at all. All visible texts come from translation lookups with German fallbacks. They are applied
 * once in the constructor and again from an effect bound on first attach that reads the locale
 * signal.
 */
package ch.horizon.ui.privacy;

import ch.horizon.ui.base.util.SignalEffectSupport;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.util.I18nSupport;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.server.VaadinRequest;
import com.vaadin.flow.server.VaadinResponse;

import jakarta.servlet.http.Cookie;

import java.util.Optional;

@JsModule("./finflow-cookie-scroll.js")
/**
 * Dismissible notice shown until a dedicated strictly necessary cookie is present.
 */
public class FinflowCookieNotice extends Div implements I18nSupport {

	/**
	 * Read by the listener's dismissal check, which also requires the exact value "true"; changing
	 * the name or the value here without the check makes the notice reappear on every load.
	 */
	public static final String COOKIE_NAME = "finflow_cookie_dismissed";
	private static final String COOKIE_VALUE = "true";
	/**
	 * 60 * 60 * 24 * 365 = 31,536,000 seconds, one 365-day year, well within int range.
	 */
	private static final int COOKIE_MAX_AGE_SECONDS = 60 * 60 * 24 * 365;

	private final Span title = new Span();
	private final Paragraph message = new Paragraph();
	private final Anchor privacyLink = new Anchor("/privacy", "");
	private final Button dismissButton = new Button();

	public FinflowCookieNotice() {
		addClassName("finflow-cookie-notice");
		// Paired with the aria-label set in translate so assistive tools announce the banner as a
		// named region.
		getElement().setAttribute("role", "region");

		Div icon = new Div(VaadinIcon.SHIELD.create());
		icon.addClassName("finflow-cookie-notice-icon");
		// The shield is decorative; the region's label already names the notice.
		icon.getElement().setAttribute("aria-hidden", "true");

		Div text = new Div();
		text.addClassName("finflow-cookie-notice-text");
		title.addClassName("finflow-cookie-notice-title");
		message.addClassName("finflow-cookie-notice-message");
		text.add(title, message);

		Div actions = new Div();
		actions.addClassName("finflow-cookie-notice-actions");
		privacyLink.addClassName("finflow-cookie-notice-link");
		dismissButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		dismissButton.addClassName("finflow-cookie-notice-dismiss");
		// Hiding comes first, so the banner disappears even when no response is available to carry
		// the cookie.
		dismissButton.addClickListener(event -> {
			setVisible(false);
			rememberDismissed();
		});
		actions.add(privacyLink, dismissButton);

		add(icon, text, actions);
		// Texts are filled before attach so the banner is never rendered empty.
		translate();
		SignalEffectSupport.bindOnFirstAttach(this, () -> {
			// The returned locale is unused; the call only reads the signal inside the effect
			// before translate runs again.
			UIContext.localeSignal().get();
			translate();
		});
	}

	private void translate() {
		title.setText(text("cookie.notice.title", "Datenschutz und Cookies"));
		message.setText(text("cookie.notice.message", "Wir verwenden notwendige Cookies fuer Login, Sicherheit und Betrieb von Kassaro."));
		privacyLink.setText(text("cookie.notice.privacy", "Datenschutz"));
		dismissButton.setText(text("cookie.notice.dismiss", "Verstanden"));
		getElement().setAttribute("aria-label", text("cookie.notice.aria", "Cookie-Hinweis"));
	}

	/**
	 * Returns the translation unless it is null, blank, the key itself or the key wrapped in one
	 * of four markers, all treated as missing; for "cookie.notice.title", both
	 * "!cookie.notice.title!" and "?{cookie.notice.title}?" yield the German fallback.
	 */
	private String text(String key, String fallback) {
		return Optional.ofNullable(getTranslation(key))
				.filter(value -> !value.isBlank())
				.filter(value -> !value.equals(key))
				.filter(value -> !value.equals("!" + key + "!"))
				.filter(value -> !value.equals("!{" + key + "}!"))
				.filter(value -> !value.equals("?" + key + "?"))
				.filter(value -> !value.equals("?{" + key + "}?"))
				.orElse(fallback);
	}

	private void rememberDismissed() {
		VaadinResponse response = VaadinResponse.getCurrent();
		// Outside request handling there is no response, so nothing is stored and the notice comes
		// back on the next new UI.
		if (response == null) {
			return;
		}

		Cookie cookie = new Cookie(COOKIE_NAME, COOKIE_VALUE);
		cookie.setPath("/");
		cookie.setMaxAge(COOKIE_MAX_AGE_SECONDS);
		// HttpOnly still works because only the server reads it, from request cookies when a UI is
		// created.
		cookie.setHttpOnly(true);
		// Secure is set only for HTTPS requests, so plain-HTTP runs still keep the cookie.
		cookie.setSecure(isSecureRequest());
		cookie.setAttribute("SameSite", "Lax");
		response.addCookie(cookie);
	}

	private boolean isSecureRequest() {
		VaadinRequest request = VaadinRequest.getCurrent();
		return request != null && request.isSecure();
	}

	@Override
	public String getI18nPrefix() {
		return "";
	}

}
