/*
 * Registers, for each new UI, a step that attaches the cookie notice unless the request cookies
 * show it was dismissed, and flags the UI element with data-finflow-cookie-scroll true or false.
 * The resulting boolean is captured once per UI and reused by an after-navigation listener. When
 * the flag is true, that listener stamps the first route element with the current path and query.
 * For every UI it then adjusts scrolling: public views scroll to the element named by the URL
 * fragment, and entry views scroll their innermost route target to the top when the flag is true.
 * Listeners are cast to Serializable so they can be stored with the session.
 */
package ch.horizon.ui.privacy;

import ch.horizon.ui.base.view.BaseEntryView;
import ch.horizon.ui.common.BasePublicView;

import com.vaadin.flow.component.HasElement;
import com.vaadin.flow.component.ScrollIntoViewOption;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.router.AfterNavigationEvent;
import com.vaadin.flow.router.AfterNavigationListener;
import com.vaadin.flow.router.NavigationTrigger;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.UIInitListener;
import com.vaadin.flow.server.VaadinRequest;
import com.vaadin.flow.server.VaadinServiceInitListener;

import jakarta.servlet.http.Cookie;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;
import org.springframework.web.util.UriUtils;

@Component
public class FinflowCookieNoticeServiceInitListener implements VaadinServiceInitListener {

	@Override
	public void serviceInit(ServiceInitEvent event) {
		event.getSource().addUIInitListener((UIInitListener & Serializable) uiInitEvent -> {
			UI ui = uiInitEvent.getUI();
			// Fixed for this UI's lifetime; dismissing during the session only affects UIs created
			// later, such as after a reload.
			boolean cookieScrollArea = attachNotice(ui);
			ui.addAfterNavigationListener((AfterNavigationListener & Serializable) navigation -> {
				if (cookieScrollArea && !navigation.getActiveChain().isEmpty()) {
					// Rewritten on every navigation, so the attribute always carries the latest
					// route, for example "/shop?page=2".
					navigation.getActiveChain().getFirst().getElement()
							.setAttribute("data-finflow-scroll-route", navigation.getLocation().getPathWithQueryParameters());
				}
				alignNavigationScroll(navigation, cookieScrollArea);
			});
		});
	}

	/**
	 * Adds the cookie notice unless it was dismissed and marks the UI as a cookie scroll area
	 * accordingly. Returns whether the cookie scroll area is active.
	 */
	static boolean attachNotice(UI ui) {
		VaadinRequest request = VaadinRequest.getCurrent();
		// With no current request the cookies are null, isDismissed is false and the notice is
		// attached.
		return attachNotice(ui, request != null ? request.getCookies() : null);
	}

	static boolean attachNotice(UI ui, Cookie[] cookies) {
		boolean dismissed = isDismissed(cookies);
		// Written in both branches, so a dismissed UI carries "false" rather than no attribute.
		ui.getElement().setAttribute("data-finflow-cookie-scroll", Boolean.toString(!dismissed));
		if (dismissed) {
			return false;
		}
		// Only direct children are checked; this prevents a second notice when the UI already
		// holds one.
		boolean alreadyAttached = ui.getChildren().anyMatch(FinflowCookieNotice.class::isInstance);
		if (!alreadyAttached) {
			FinflowCookieNotice notice = new FinflowCookieNotice();
			ui.add(notice);
		}
		return true;
	}

	/**
	 * Public fragments are resolved after Vaadin has committed the route; composed entry views are
	 * aligned to the start of the innermost route target while the cookie scroll area is active.
	 */
	static void alignNavigationScroll(AfterNavigationEvent event, boolean cookieScrollArea) {
		List<HasElement> chain = event.getActiveChain();
		if (chain.isEmpty()) {
			return;
		}
		// Public views return here whatever the cookie flag, so the entry-view rule never applies
		// to them.
		if (chain.getFirst() instanceof BasePublicView) {
			// Refreshes and back/forward navigations are skipped so the scroll position restored
			// by history is kept.
			if (!event.isRefreshEvent() && event.getLocationChangeEvent().getTrigger() != NavigationTrigger.HISTORY) {
				Element root = chain.getFirst().getElement();
				// Defers until the root is in a UI, then uses that UI's page.
				root.getNode().runWhenAttached(ui -> alignPublicFragment(root, ui.getPage()));
			}
			return;
		}

		if (cookieScrollArea
				&& !event.isRefreshEvent()
				&& chain.getFirst() instanceof BaseEntryView
				&& event.getLocationChangeEvent().getTrigger() != NavigationTrigger.HISTORY) {
			chain.getLast().getElement().scrollIntoView(ScrollIntoViewOption.Behavior.AUTO,
					ScrollIntoViewOption.Block.START,
					ScrollIntoViewOption.Inline.NEAREST);
		}
	}

	static void alignPublicFragment(Element root, Page page) {
		// The fragment comes from the second fetch; the first result is ignored and only serves as
		// a round trip after which attachment is checked again.
		page.fetchCurrentURL(previous -> {
			if (!root.getNode().isAttached()) {
				return;
			}
			page.fetchCurrentURL(current -> scrollToPublicFragment(root, current.getRef()));
		});
	}

	static void scrollToPublicFragment(Element root, String fragment) {
		if (fragment == null || fragment.isBlank() || !root.getNode().isAttached()) {
			return;
		}
		String targetId;
		try {
			// Percent-decodes the fragment, so "faq%20top" targets id "faq top"; a malformed
			// escape such as "%zz" throws and nothing scrolls.
			targetId = UriUtils.decode(fragment, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException invalidEncoding) {
			return;
		}
		// Depth-first search starting at the root; the first element whose id matches wins.
		descendants(root)
				.filter(element -> targetId.equals(element.getAttribute("id")))
				.findFirst()
				.ifPresent(element -> element.scrollIntoView(ScrollIntoViewOption.Behavior.AUTO,
						ScrollIntoViewOption.Block.START,
						ScrollIntoViewOption.Inline.NEAREST));
	}

	private static Stream<Element> descendants(Element root) {
		return Stream.concat(Stream.of(root), root.getChildren().flatMap(FinflowCookieNoticeServiceInitListener::descendants));
	}

	static boolean isDismissed(Cookie[] cookies) {
		// A null array means not dismissed; the value must equal "true" exactly, including case.
		return cookies != null
				&& Arrays.stream(cookies)
						.anyMatch(cookie -> FinflowCookieNotice.COOKIE_NAME.equals(cookie.getName())
								&& "true".equals(cookie.getValue()));
	}
}
