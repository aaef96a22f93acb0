package ch.horizon.ui.base.component;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.ui.base.dialog.ApplicationVersionDialog;
import ch.horizon.ui.util.I18nSupport;
import ch.horizon.ui.version.ApplicationVersionInfo;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HtmlContainer;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Footer;
import com.vaadin.flow.component.html.Nav;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.i18n.LocaleChangeEvent;
import com.vaadin.flow.i18n.LocaleChangeObserver;

import java.io.Serializable;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class HorizonFooter extends Footer implements I18nSupport, LocaleChangeObserver {

    private final AppIdentifier appId;
    private final ApplicationVersionInfo versionInfo;
    private final boolean collapsed;
    private final boolean protectInput;
    private final boolean entryOnly;
    private final Component additionalLinks;
    /**
     * Replaced on every translate() call; the dialog close listener reads this field when the
     * dialog closes, not when the listener is created.
     */
    private Button infoAction;
    private static final ZoneId ZURICH = ZoneId.of("Europe/Zurich");

    public HorizonFooter(AppIdentifier appId, ApplicationVersionInfo versionInfo, boolean collapsed) {
        this(appId, versionInfo, collapsed, false, null);
    }

    public HorizonFooter(
            AppIdentifier appId,
            ApplicationVersionInfo versionInfo,
            boolean collapsed,
            boolean protectInput,
            Component additionalLinks) {
        this(appId, versionInfo, collapsed, protectInput, additionalLinks, false);
    }

    /**
     * Collapsed and entry-only: no role line or navigation, and any version details sit behind the
     * info button.
     */
    public static HorizonFooter forEntry(AppIdentifier appId, ApplicationVersionInfo versionInfo) {
        return new HorizonFooter(appId, versionInfo, true, false, null, true);
    }

    /**
     * Like forEntry, but the version section is shown inline instead of behind the info button.
     */
    public static HorizonFooter forEntryDetails(AppIdentifier appId, ApplicationVersionInfo versionInfo) {
        return new HorizonFooter(appId, versionInfo, false, false, null, true);
    }

    private HorizonFooter(
            AppIdentifier appId,
            ApplicationVersionInfo versionInfo,
            boolean collapsed,
            boolean protectInput,
            Component additionalLinks,
            boolean entryOnly) {
        this.entryOnly = entryOnly;
        this.appId = appId;
        this.versionInfo = versionInfo;
        this.collapsed = collapsed;
        this.protectInput = protectInput;
        this.additionalLinks = additionalLinks;
        this.addClassName("horizon-footer");
        translate();
    }

    @Override
    public String getI18nPrefix() {
        return "global.footer.";
    }

    @Override
    public void localeChange(LocaleChangeEvent event) {
        translate();
    }

    private Anchor link(String href, String text) {
        var link = new Anchor(href, text);
        if (protectInput) {
            // The rel value keeps the opened page from reaching back to this window, and the aria
            // label adds the translated new-tab hint in parentheses after the link text.
            link.setTarget("_blank");
            link.getElement().setAttribute("rel", "noopener noreferrer");
            link.getElement().setAttribute("aria-label", text + " (" + i18n("new-tab").get() + ")");
        }
        return link;
    }

    public void translate() {
        // The children are collected into a list before removal so the child stream is not changed
        // while it is being read; keeping additionalLinks means repeated calls do not duplicate
        // it.
        getChildren().filter(child -> child != additionalLinks).toList().forEach(this::remove);
        infoAction = null;
        var finflow = appId == AppIdentifier.FINFLOW;
        var displayVersion = versionInfo.displayVersion();
        // displayVersion must not be null. A value of "local" or anything ending in "-SNAPSHOT" in
        // any case, such as "2.1.0-snapshot", hides the version line.
        var hasVersion = !"local".equalsIgnoreCase(displayVersion)
                && !displayVersion.toUpperCase(Locale.ROOT).endsWith("-SNAPSHOT");
        // A build time alone is enough to show version metadata, even when the version string is
        // hidden.
        var hasMetadata = hasVersion || versionInfo.buildTime().isPresent();

        // Only the first call adds additionalLinks; later calls find it still attached, so it
        // stays ahead of the rebuilt sections.
        if (additionalLinks != null && additionalLinks.getParent().orElse(null) != this) {
            add(additionalLinks);
        }
        if (!entryOnly && !finflow) {
            var role = new Paragraph(i18n("portal-role").get());
            role.addClassName("horizon-footer__role");
            add(role);
        }
        if (!collapsed && hasMetadata) {
            add(versionInformation(hasVersion));
        }

        var identity = new Div();
        identity.addClassName("horizon-footer__identity");
        var copyright = new Paragraph();
        versionInfo.buildTime()
                .ifPresent(time ->
                        copyright.add(new Span("© " + time.atZone(ZURICH).getYear() + " ")));
        copyright.add(link("https://www.vendor.example/", "Beispiel Software AG"));
        identity.add(copyright);
        add(identity);

        if (!entryOnly) {
            var nav = new Nav();
            nav.getElement().setAttribute("aria-label", i18n("navigation").get());
            // For FINFLOW the order is apps, imprint, privacy, terms, help, with relative paths
            // for all but the first; other applications get imprint, privacy and help as external
            // links.
            if (finflow) {
                nav.add(link("https://apps.vendor.example/", i18n("apps").get()));
            }
            nav.add(link(
                            finflow
                                    ? "/imprint"
                                    : "https://www.vendor.example/info/impressum/",
                            i18n("imprint").get()),
                    link(
                            finflow
                                    ? "/privacy"
                                    : "https://www.vendor.example/info/datenschutz/#portal",
                            i18n("privacy").get()));
            if (finflow) {
                nav.add(link("/terms", i18n("terms").get()));
            }
            nav.add(link(
                    finflow ? "/contact" : "https://www.vendor.example/info/kontakt/",
                    i18n("help").get()));
            add(nav);
        }

        // Collapsed footer keeps version details behind explicit disclosure.
        if (collapsed && hasMetadata) {
            infoAction = new Button(VaadinIcon.INFO_CIRCLE_O.create());
            infoAction.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                var dialog = ApplicationVersionDialog.forVersionInfo(versionInfo, appId);
                dialog.addOpenedChangeListener(
                        (ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) opened -> {
                            // After a locale change the field may point to a new button or be
                            // null, so the attachment check keeps focus from going to a button
                            // that is no longer shown.
                            if (!opened.isOpened() && infoAction != null && infoAction.isAttached()) {
                                infoAction.focus();
                            }
                        });
                dialog.open();
            });
            infoAction.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
            infoAction.addClassName("horizon-footer__info-action");
            String label = i18n("version-info").get();
            infoAction.setAriaLabel(label);
            infoAction.setTooltipText(label);
            identity.add(infoAction);
        }
    }

    /**
     * The version span is always built, because it carries the build commit as a data attribute,
     * but it is added only when hasVersion is true.
     */
    private Component versionInformation(boolean hasVersion) {
        var info = new HtmlContainer("section");
        info.addClassName("horizon-footer__version");
        info.getElement().setAttribute("aria-label", i18n("version-info").get());

        var version =
                new Span(i18n("version").get() + ": " + versionInfo.displayVersion());
        version.addClassName("entry-footer-version");
        version.getElement().setAttribute("data-build-commit", versionInfo.sourceRevision());
        if (hasVersion) {
            info.add(new Div(version));
        }

        versionInfo.buildTime().ifPresent(time -> {
            var timestamp = new HtmlContainer("time");
            // The machine-readable attribute keeps the raw toString form, while the visible text
            // is day.month.year, hour:minute and a zone name in the current locale.
            timestamp.getElement().setAttribute("datetime", time.toString());
            timestamp.setText(DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm z", getLocale())
                    .withZone(ZURICH)
                    .format(time));
            info.add(new Div(
                    new Span(i18n("built-at").get() + ": "),
                    timestamp));
        });
        if (protectInput && !versionInfo.isLocalRevision()) {
            // The label comes from the shared application version keys rather than the footer
            // prefix, and the line appears only with protectInput and a revision that is not
            // local.
            info.add(new Div(new Span(i18n("revision")
                            .prefix("global.application.version.")
                            .get() + ": " + versionInfo.revision())));
        }

        return info;
    }
}
