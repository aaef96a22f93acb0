/*
 * Renders a localized Thymeleaf mail template to HTML and, when enabled, copies rules from its
 * style blocks into inline style attributes. render first merges caller variables with configured
 * defaults, then resolves mail/<name>_<language>, falling back once to the English template. Only
 * then does it run the optional inlining step, which falls back to the unmodified HTML on any
 * failure.
 */
package ch.horizon.core.mail;

import ch.horizon.core.common.ProductIdentity;
import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;

import com.helger.css.decl.CSSDeclaration;
import com.helger.css.decl.CSSSelector;
import com.helger.css.decl.CSSStyleRule;
import com.helger.css.decl.CascadingStyleSheet;
import com.helger.css.decl.ICSSTopLevelRule;
import com.helger.css.reader.CSSReader;
import com.helger.css.writer.CSSWriterSettings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.jsoup.select.Selector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;
import org.thymeleaf.exceptions.TemplateInputException;

@Component
public class MailTemplateRenderer {

  private static final Logger LOG = LoggerFactory.getLogger(MailTemplateRenderer.class);

  private final TemplateEngine templateEngine;
  private final ProductIdentity productIdentity;
  private final String defaultCompanyName;
  private final String defaultPortalUrl;
  private final String defaultLogoUrl;
  private final boolean inliningEnabled;

  public MailTemplateRenderer(
      TemplateEngine templateEngine,
      ProductIdentity productIdentity,
      @Value("${horizon.mail.default.company-name:Example Company}") String defaultCompanyName,
      @Value("${horizon.mail.default.portal-url:}") String defaultPortalUrl,
      @Value("${horizon.mail.default.logo-url:#{null}}") String defaultLogoUrl,
      @Value("${horizon.mail.inlining.enabled:false}") boolean inliningEnabled) {
    this.templateEngine = templateEngine;
    this.productIdentity = productIdentity;
    this.defaultCompanyName = defaultCompanyName;
    this.defaultPortalUrl = defaultPortalUrl;
    this.defaultLogoUrl = defaultLogoUrl;
    this.inliningEnabled = inliningEnabled;
  }

  public String render(String templateName, Map<String, Object> variables, Locale locale) {
    // Copying leaves the caller's map untouched, and a null variables map fails here with
    // NullPointerException. putIfAbsent also replaces keys the caller mapped to null, so only
    // non-null caller values override the defaults.
    Map<String, Object> contextVariables = new HashMap<>(variables);
    contextVariables.putIfAbsent("appName", productIdentity.getAppTitle());
    contextVariables.putIfAbsent("companyName", defaultCompanyName);
    contextVariables.putIfAbsent("portalUrl", defaultPortalUrl);
    if (defaultLogoUrl != null) {
      contextVariables.putIfAbsent("logoUrl", defaultLogoUrl);
    }

    Context context = new Context(locale);
    context.setVariables(contextVariables);

    // Only the language is used, so template welcome with locale de-CH resolves mail/welcome_de.
    String localizedTemplateName = templateName + "_" + locale.getLanguage();
    String htmlContent;
    try {
      htmlContent = templateEngine.process("mail/" + localizedTemplateName, context);
    } catch (TemplateInputException e) {
      // English has no further fallback, so a missing English template rethrows the original
      // exception. Other exception types from the first attempt propagate unchanged.
      if ("en".equals(locale.getLanguage())) {
        throw e;
      }
      StructuredLogEvent.operational("MAIL_TEMPLATE_LOCALE_FALLBACK", "mail")
          .with(StructuredLogField.TEMPLATE_KEY, templateName)
          .with(StructuredLogField.LOCALE, locale.toLanguageTag())
          .logWarn(LOG, "Mail template locale fallback applied");
      String fallbackTemplateName = templateName + "_en";
      try {
        htmlContent = templateEngine.process("mail/" + fallbackTemplateName, context);
      } catch (Exception fallbackEx) {
        // If a caller later logs the wrapping RuntimeException as an issue candidate, its root
        // cause matches this one and StructuredLogEvent drops the repeat.
        StructuredLogEvent.issueCandidate(IssueCandidateEventCode.MAIL_TEMPLATE_RENDER_FAILED)
            .with(StructuredLogField.OPERATION, "render_fallback")
            .with(StructuredLogField.TEMPLATE_KEY, templateName)
            .logError(LOG, "Mail template rendering failed", fallbackEx);
        throw new RuntimeException("Mail template rendering failed", fallbackEx);
      }
    }

    if (inliningEnabled) {
      try {
      // Inlining works on a separate parsed copy, so htmlContent stays intact for the fallback at
      // the end.
      Document doc = Jsoup.parse(htmlContent);
      Elements styleElements = doc.select("style");

      // All style blocks are concatenated and removed. If the combined CSS cannot be read, none of
      // its rules are applied, but the document is still returned without those blocks.
      StringBuilder sb = new StringBuilder();
      for (Element style : styleElements) {
        sb.append(style.data()).append("\n");
        style.remove();
      }

      CascadingStyleSheet css = CSSReader.readFromString(sb.toString());
      if (css != null) {
        CSSWriterSettings writerSettings = new CSSWriterSettings();
        writerSettings.setOptimizedOutput(true);

        // Rules are applied in stylesheet order without regard to selector specificity. For an
        // element matched twice, the later rule's declarations come last and win.
        for (ICSSTopLevelRule rule : css.getAllRules()) {
          if (rule instanceof CSSStyleRule styleRule) {
            for (CSSSelector selector : styleRule.getAllSelectors()) {
              String selectorStr = selector.getAsCSSString(writerSettings, 0);
              try {
                Elements selected = doc.select(selectorStr);
                for (Element el : selected) {
                  String existingStyle = el.attr("style");
                  StringBuilder newStyle =
                      new StringBuilder(existingStyle == null ? "" : existingStyle);
                  // Stylesheet declarations are appended after any existing inline style, so they
                  // override it for the same property. A missing separator is added first, so
                  // color:red becomes color:red; before the new declarations.
                  if (newStyle.length() > 0 && !newStyle.toString().trim().endsWith(";")) {
                    newStyle.append(";");
                  }
                  for (CSSDeclaration decl : styleRule.getAllDeclarations()) {
                    String declStr = decl.getAsCSSString(writerSettings, 0);
                    newStyle.append(declStr);
                    if (!declStr.trim().endsWith(";")) {
                      newStyle.append(";");
                    }
                  }
                  el.attr("style", newStyle.toString());
                }
              } catch (Selector.SelectorParseException e) {
                // Selectors jsoup cannot parse (e.g. pseudo selectors like :hover) are skipped
              } catch (Exception e) {
                // Other errors for a single selector are ignored so the remaining rules still apply
              }
            }
          }
        }
      }
      // outerHtml serializes the whole jsoup document, including any html, head and body wrapper
      // jsoup adds while parsing.
      return doc.outerHtml();
      } catch (Exception e) {
        // Any failure in parsing, CSS reading or serialization returns the template output exactly
        // as rendered.
        StructuredLogEvent.operational("MAIL_CSS_INLINING_FALLBACK", "mail")
            .with(StructuredLogField.TEMPLATE_KEY, templateName)
            .with(StructuredLogField.RESULT, "original_html")
            .logWarn(LOG, "Mail CSS inlining fallback applied");
        return htmlContent;
      }
    }

    return htmlContent;
  }
}
