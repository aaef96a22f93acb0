/*
 * Renders each account mail template in German and English through MailTemplateRenderer and checks
 * the greeting, the product name, the year, the company name and the link, when the template has
 * one. It builds the Thymeleaf engine by hand, so it needs no Spring context and reads the
 * templates straight from the classpath.
 */
package ch.horizon.user.service;

import static org.assertj.core.api.Assertions.assertThat;

import ch.horizon.core.mail.MailTemplateRenderer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

/** The account mail templates render with the variables UserMailService passes. */
class AccountMailTemplatesTest {

    private static final String LINK = "https://app.example/path?token=abc123";

    @ParameterizedTest
    @CsvSource({
            "password-reset,de,resetLink", "password-reset,en,resetLink",
            "registration-verification,de,verificationLink", "registration-verification,en,verificationLink",
            "admin-password-changed,de,", "admin-password-changed,en,",
            "two-factor-disabled,de,", "two-factor-disabled,en,"})
    void rendersEachTemplateWithGreetingAndLink(String template, String language, String linkVariable) {
        // Resolves a template name such as "password-reset" to templates/password-reset.html on
        // the classpath.
        var resolver = new ClassLoaderTemplateResolver();
        resolver.setPrefix("templates/");
        resolver.setSuffix(".html");
        resolver.setTemplateMode(TemplateMode.HTML);
        var engine = new SpringTemplateEngine();
        engine.setTemplateResolver(resolver);
        // Inlining on, as in production setups that enable it, so the style blocks must parse too.
        var renderer = new MailTemplateRenderer(engine, () -> "Finavita", "Example Company", "", null, true);
        // The name has a leading space, but the assertion expects "Hallo Anna," or "Hello Anna,",
        // so the templates have to put out the name without that space.
        Map<String, Object> variables = new HashMap<>(Map.of(
                "name", " Anna", "productName", "Finavita", "currentYear", 2026));
        // An empty third CSV column arrives as null, so the admin-password-changed and
        // two-factor-disabled rows get no link variable and skip the link assertion.
        if (linkVariable != null) {
            variables.put(linkVariable, LINK);
        }

        // The language tag picks the locale, which decides whether German or English text is
        // rendered.
        var html = renderer.render(template, variables, Locale.forLanguageTag(language));

        assertThat(html).contains(language.equals("de") ? "Hallo Anna," : "Hello Anna,", "Finavita", "2026",
                "Example Company");
        if (linkVariable != null) {
            // HTML writes & inside an attribute as &amp;, so the expected href is escaped the same
            // way; the link used now contains no &, so the replace leaves it as it is.
            assertThat(html).contains("href=\"" + LINK.replace("&", "&amp;") + "\"");
        }
    }
}
