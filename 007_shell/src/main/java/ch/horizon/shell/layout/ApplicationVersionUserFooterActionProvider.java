/*
 * Supplies a user-footer entry showing the application version: a collapsible Details whose
 * summary is the translated version label with the display version, and whose body lists build
 * time, source revision and deployment revision. Each row pairs a translated label with the raw
 * value.
 */
package ch.horizon.shell.layout;

import ch.horizon.ui.util.I18nBuilder;
import ch.horizon.ui.version.ApplicationVersionInfo;
import ch.horizon.ui.version.ApplicationVersionProvider;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * Spring uses this order value to sort it among other UserFooterActionProvider beans when they are
 * injected as an ordered collection.
 */
@Service
@Order(400)
public class ApplicationVersionUserFooterActionProvider implements UserFooterActionProvider {

    private static final String BUILD_LABEL_KEY = "admin.layout.version.build";
    private static final String SOURCE_LABEL_KEY = "admin.layout.version.source";
    private static final String DEPLOYMENT_LABEL_KEY = "admin.layout.version.deployment";

    private final ApplicationVersionProvider applicationVersionProvider;

    public ApplicationVersionUserFooterActionProvider(ApplicationVersionProvider applicationVersionProvider) {
        this.applicationVersionProvider = applicationVersionProvider;
    }

    @Override
    public Optional<Component> createUserFooterAction() {
        // Always returns a present Optional, so this entry is shown whenever the provider is
        // consulted.
        ApplicationVersionInfo info = applicationVersionProvider.getVersionInfo();
        Span summary = new Span();
        new I18nBuilder(summary, "global.application.version.")
                .key("label")
                .params(info.displayVersion())
                .bindText(summary);

        Div metadata = new Div();
        metadata.addClassName("user-footer-version-metadata");
        // The build row appears only when a build time exists; it is rendered in the Europe/Zurich
        // zone as day.month.year, hour:minute and zone abbreviation.
        info.buildTime().ifPresent(buildTime -> metadata.add(row(
                BUILD_LABEL_KEY,
                DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm z")
                        .withZone(ZoneId.of("Europe/Zurich"))
                        .format(buildTime)
        )));
        metadata.add(
                row(SOURCE_LABEL_KEY, info.sourceRevision()),
                row(DEPLOYMENT_LABEL_KEY, info.revision())
        );
        Details version = new Details(summary, metadata);
        version.addClassName("user-footer-version");
        return Optional.of(version);
    }

    /**
     * The empty prefix means key is used as the full i18n key.
     */
    private Div row(String key, String value) {
        Span label = new Span();
        new I18nBuilder(label, "").key(key).bindText(label);
        Span content = new Span(value);
        content.addClassName("user-footer-version-value");
        Div row = new Div(label, content);
        row.addClassName("user-footer-version-row");
        return row;
    }
}
