/*
 * Turns a few fixed in-app paths into public website URLs. Only a locale with language "en"
 * selects the English slugs and the "en/" prefix; any other locale, or null, gets the German slugs
 * at the site root.
 */
package ch.horizon.ui.common;

import java.util.Locale;
import java.util.Map;

/**
 * Maps retired in-app public paths to the matching pages of the public website, in the language of the locale.
 */
public final class FinavitaPublicRoutes {

	private static final Map<String, String> GERMAN = Map.of(
			"/about", "ueber-uns",
			"/partners", "kontakt",
			"/compliance", "verantwortung",
			"/pricing", "preise"
	);

	private static final Map<String, String> ENGLISH = Map.of(
			"/about", "about",
			"/partners", "contact",
			"/compliance", "compliance",
			"/pricing", "pricing"
	);

	private FinavitaPublicRoutes() {
	}

	public static String homepageUrl(Locale locale) {
		// A null locale falls back to the German root without a language prefix.
		return "https://www.public-site.example/" + (locale != null && "en".equals(locale.getLanguage()) ? "en/" : "");
	}

	public static String websiteUrl(String path, Locale locale) {
		final boolean english = locale != null && "en".equals(locale.getLanguage());
		// Example: "/pricing/" with an English locale normalizes to "/pricing", maps to "pricing"
		// and yields the site's "en/pricing/" page. A path that is not listed makes the method
		// return null.
		final String slug = (english ? ENGLISH : GERMAN).get(documentPath(path));
		return slug == null ? null : homepageUrl(locale) + slug + "/";
	}

	public static boolean isBlog(String path) {
		return "/blog".equals(documentPath(path));
	}

	private static String documentPath(String path) {
		if (path == null) {
			// A null path becomes "", which matches no key in either map.
			return "";
		}
		// Removes only one trailing slash, so "/about/" matches but "/about//" does not; "/"
		// becomes "".
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}
}
