/*
 * Renders test templates through a real Thymeleaf engine. It checks the renderer's language
 * fallback, the merging of default and caller variables, the handling of a missing template, and
 * optional CSS inlining. The renderer helper is shared with EmailServiceTest.
 */
package ch.horizon.core.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.exceptions.TemplateInputException;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.thymeleaf.templateresolver.ClassLoaderTemplateResolver;

class MailTemplateRendererTest {

    static MailTemplateRenderer renderer(boolean inlining) {
        ClassLoaderTemplateResolver resolver = new ClassLoaderTemplateResolver();
        resolver.setPrefix("test-templates/");
        resolver.setSuffix(".html");
        TemplateEngine engine = new SpringTemplateEngine();
        engine.setTemplateResolver(resolver);
        // The default variables come from these arguments; the probe template prints the null one
        // as the text null.
        return new MailTemplateRenderer(engine, () -> "Horizon", "Default Company", "https://portal", null, inlining);
    }

    @Test
    void missingLanguageFallsBackToEnglishWithDefaultsThatCallerValuesOverride() {
        String html = renderer(false).render("probe", Map.of("companyName", "Caller"), Locale.forLanguageTag("de-CH"));

        // de-CH has no template variant, so English is rendered, and the caller's companyName wins
        // over the default passed to the renderer.
        assertTrue(html.contains(">Horizon/Caller/https://portal/null<"), html);
    }

    @Test
    void missingTemplatePropagatesForEnglishAndIsWrappedAfterFallback() {
        MailTemplateRenderer renderer = renderer(false);

        assertThrows(TemplateInputException.class, () -> renderer.render("absent", Map.of(), Locale.ENGLISH));
        // Only after falling back from another language is the failure wrapped in a plain
        // RuntimeException, with the template error as its cause; for English the original
        // exception escapes unchanged.
        RuntimeException failure = assertThrows(RuntimeException.class,
                () -> renderer.render("absent", Map.of(), Locale.GERMAN));
        assertEquals("Mail template rendering failed", failure.getMessage());
        assertTrue(failure.getCause() instanceof TemplateInputException);
    }

    @Test
    void inliningAppendsPlainRulesToStyleAttributesAndDropsStyleBlocks() {
        String html = renderer(true).render("probe", Map.of(), Locale.ENGLISH);

        assertFalse(html.contains("<style"), html);
        assertTrue(html.contains("style=\"font-weight:bold;color:red;\""), html);
        // Rules that are not inlined vanish with the style block, so neither margin nor blue may
        // remain anywhere.
        assertFalse(html.contains("margin") || html.contains("blue"), html);
    }
}
