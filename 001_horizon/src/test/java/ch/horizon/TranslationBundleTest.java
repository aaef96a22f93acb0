/*
 * Gathers every translation key the code derives from enums, theme preferences and the MenuEntry
 * and Breadcrumb annotations, then checks that both the German and the English properties file
 * contain each one. It also requires non-blank German and English labels from the budget
 * suggestion enums, and both session-expiry texts from the separate i18n/messages bundle. Missing
 * keys are collected first and asserted once, so a failure lists them all.
 */
package ch.horizon;

import ch.horizon.core.model.Canton;
import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.budget.BudgetAccountSuggestion;
import ch.horizon.finance.model.budget.BudgetCategorySuggestion;
import ch.horizon.finance.model.cashflow.RecurringStreamType;
import ch.horizon.finance.model.cashflow.StreamCategory;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.market.EsgClassification;
import ch.horizon.finance.model.market.InvestmentRegion;
import ch.horizon.finance.model.market.InvestmentStrategy;
import ch.horizon.finance.model.market.LiquidityProfile;
import ch.horizon.finance.model.market.RiskRating;
import ch.horizon.finance.model.pension.RetirementMode;
import ch.horizon.finance.model.persona.CivilStatus;
import ch.horizon.finance.model.persona.Gender;
import ch.horizon.finance.model.plan.FinancialGoalPriority;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.model.projection.ProjectionType;
import ch.horizon.finance.model.simulation.ScenarioCategory;
import ch.horizon.finance.model.strategy.WithdrawalStrategy;
import ch.horizon.finance.model.tax.TaxClassification;
import ch.horizon.ui.base.annotation.Breadcrumb;
import ch.horizon.ui.base.theme.ThemePreference;
import ch.horizon.ui.navigation.MenuEntry;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.core.type.filter.AnnotationTypeFilter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;

/**
 * Every key the screens build from the code's own lists (enum prefixes, theme preferences, menu
 * and breadcrumb annotations) must have a German and an English text.
 */
class TranslationBundleTest {

    @Test
    void everyKeyBuiltByTheCodeHasGermanAndEnglishText() throws Exception {
        // A TreeSet drops keys that several sources produce and keeps the failure list in
        // alphabetical order.
        var keys = new TreeSet<String>();
        enumKeys(keys, AssetClass.I18N_PREFIX, AssetClass.values());
        enumKeys(keys, PortfolioType.I18N_PREFIX, PortfolioType.values());
        enumKeys(keys, RiskRating.I18N_PREFIX, RiskRating.values());
        enumKeys(keys, InvestmentRegion.I18N_PREFIX, InvestmentRegion.values());
        enumKeys(keys, LiquidityProfile.I18N_PREFIX, LiquidityProfile.values());
        enumKeys(keys, EsgClassification.I18N_PREFIX, EsgClassification.values());
        enumKeys(keys, InvestmentStrategy.I18N_PREFIX, InvestmentStrategy.values());
        enumKeys(keys, TaxClassification.I18N_PREFIX, TaxClassification.values());
        enumKeys(keys, WithdrawalStrategy.I18N_PREFIX, WithdrawalStrategy.values());
        enumKeys(keys, RecurringStreamType.I18N_PREFIX, RecurringStreamType.values());
        enumKeys(keys, StreamCategory.I18N_PREFIX, StreamCategory.values());
        enumKeys(keys, CivilStatus.I18N_PREFIX, CivilStatus.values());
        enumKeys(keys, Gender.I18N_PREFIX, Gender.values());
        enumKeys(keys, ScenarioCategory.I18N_PREFIX, ScenarioCategory.values());
        enumKeys(keys, ProjectionType.I18N_PREFIX, ProjectionType.values());
        enumKeys(keys, FinancialGoalPriority.I18N_PREFIX, FinancialGoalPriority.values());
        enumKeys(keys, RetirementMode.I18N_PREFIX, RetirementMode.values());
        // Canton and Currency get their prefixes here as literals instead of from an I18N_PREFIX
        // constant.
        enumKeys(keys, "global.canton.", Canton.values());
        enumKeys(keys, "global.currency.", Currency.values());
        for (var preference : ThemePreference.values()) {
            // Each preference needs two texts, a label and an aria text, keyed by its storage
            // value.
            keys.add("theme.preference.selector." + preference.storageValue() + ".label");
            keys.add("theme.preference.selector." + preference.storageValue() + ".aria");
        }
        // With the default filters off, only classes below ch.horizon that carry one of the two
        // annotations are found.
        var scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(MenuEntry.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Breadcrumb.class));
        for (var candidate : scanner.findCandidateComponents("ch.horizon")) {
            // Loads the class without initializing it, which is enough to read its annotations and
            // runs no static initializers.
            var type = Class.forName(candidate.getBeanClassName(), false, getClass().getClassLoader());
            var menu = type.getAnnotation(MenuEntry.class);
            if (menu != null) {
                keys.add(menu.titleKey());
                keys.add(menu.parentTitleKey());
            }
            var breadcrumb = type.getAnnotation(Breadcrumb.class);
            if (breadcrumb != null) {
                keys.add(breadcrumb.value());
                keys.addAll(Arrays.asList(breadcrumb.parentKeys()));
            }
        }
        // Removed only after every source has been added, because an annotation attribute may
        // contribute an empty string, which is no key to check.
        keys.remove("");

        var german = bundle("vaadin-i18n/translations.properties");
        var english = bundle("vaadin-i18n/translations_en.properties");
        // Each entry names the language and the key, as in "en: some.key", so one run reports
        // every gap in both files.
        List<String> missing = new ArrayList<>();
        for (var key : keys) {
            // Only the key's presence counts; an empty text after the equals sign still passes.
            if (!german.containsKey(key)) {
                missing.add("de: " + key);
            }
            if (!english.containsKey(key)) {
                missing.add("en: " + key);
            }
        }
        assertThat(missing).isEmpty();

        // These labels come from the enums' label method rather than from the bundle lookup above,
        // so they are checked separately for each locale.
        for (var locale : List.of(Locale.GERMAN, Locale.ENGLISH)) {
            for (var suggestion : BudgetCategorySuggestion.values()) {
                assertThat(suggestion.label(locale)).isNotBlank();
            }
            for (var suggestion : BudgetAccountSuggestion.values()) {
                assertThat(suggestion.label(locale)).isNotBlank();
            }
        }

        var messages = new ResourceBundleMessageSource();
        messages.setBasename("i18n/messages");
        messages.setDefaultEncoding("UTF-8");
        // Without the system-locale fallback, a missing locale file falls back to the base file
        // only, so the result does not depend on the machine's locale.
        messages.setFallbackToSystemLocale(false);
        for (var locale : List.of(Locale.GERMAN, Locale.ENGLISH)) {
            // getMessage throws when no text exists for the code, and that exception fails this
            // assertion.
            assertThatCode(() -> {
                messages.getMessage("session.expired.caption", null, locale);
                messages.getMessage("session.expired.message", null, locale);
            }).doesNotThrowAnyException();
        }
    }

    /**
     * Builds the prefix plus the lower-case constant name: prefix "a.b." with a constant FOO_BAR
     * gives "a.b.foo_bar". Locale.ROOT keeps the lowering independent of the default locale, for
     * example of the Turkish dotless i.
     */
    private static void enumKeys(TreeSet<String> keys, String prefix, Enum<?>[] values) {
        for (var value : values) {
            keys.add(prefix + value.name().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Reads the file from the test classpath as UTF-8, not the ISO-8859-1 that Properties.load
     * assumes for a byte stream, and fails with the path as its description when the file is
     * missing.
     */
    private static Properties bundle(String path) throws IOException {
        var properties = new Properties();
        try (var stream = TranslationBundleTest.class.getClassLoader().getResourceAsStream(path)) {
            assertThat(stream).as(path).isNotNull();
            properties.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
        }
        return properties;
    }
}
