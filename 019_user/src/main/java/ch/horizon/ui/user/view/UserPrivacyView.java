/*
 * Shows the signed-in user's privacy requests for the current app and lets them file a new one in
 * a modal dialog. createBody builds an action card and an empty list container. translateView sets
 * the card texts and calls refreshPrivacyRequests, which rebuilds the list from the service on
 * every call. On submit, the chosen type is checked, the service is called, the list is refreshed,
 * the dialog closes and a notification appears. Rate-limit, validation and other failures keep the
 * dialog open and show their message inside it.
 */
package ch.horizon.ui.user.view;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.data.base.exception.RateLimitExceededException;
import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.shell.security.SecurityService;
import ch.horizon.ui.base.dialog.WorkbenchDialog;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.MenuType;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.util.NotificationUtil;
import ch.horizon.user.model.PrivacyCase;
import ch.horizon.user.model.PrivacyCaseStatus;
import ch.horizon.user.model.PrivacyCaseType;
import ch.horizon.user.model.User;
import ch.horizon.user.service.PrivacySelfServiceResult;
import ch.horizon.user.service.PrivacySelfServiceService;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.Shortcuts;
import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.text.Collator;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * User-facing privacy page listing the user's privacy requests and offering a dialog to submit new ones.
 */
@Service
@Scope("prototype")
@Route(value = "user-privacy", layout = AdminLayout.class)
@RolesAllowed({ "ADMIN", "USER" })
@MenuEntry(icon = VaadinIcon.USER_CHECK, titleKey = "admin.layout.menu.user-privacy", order = 40,
		type = MenuType.USER)
public class UserPrivacyView extends AbstractUserAccountSelfServiceView {

	private static final Logger LOG = LoggerFactory.getLogger(UserPrivacyView.class);
	// Used only for the superclass's view keys; the labels on this page all go through tr under
	// I18N_PREFIX_FORM.
	private static final String I18N_PREFIX_VIEW = "privacyselfservice.view.";
	private static final String I18N_PREFIX_FORM = "privacyselfservice.form.";
	private final SecurityService securityService;
	private final PrivacySelfServiceService privacySelfServiceService;
	private final AppIdentity appIdentity;
	// These four components are created in createBody and stay null until then, which is why
	// translateView and refreshPrivacyRequests return early on null.
	private Span privacyTitle;
	private Span privacyCopy;
	private Button privacyRequest;
	private Div privacyRequestList;

	public UserPrivacyView(SecurityService securityService, NavigationService navigationService,
			PrivacySelfServiceService privacySelfServiceService, AppIdentity appIdentity) {
		super(navigationService, I18N_PREFIX_VIEW);
		this.securityService = securityService;
		this.privacySelfServiceService = privacySelfServiceService;
		this.appIdentity = appIdentity;
		// Runs after the services are assigned, so the refresh it triggers can use
		// privacySelfServiceService and appIdentity. If the body is not built yet, it stops after
		// the superclass part.
		translateView();
	}

	@Override
	protected String getHeaderIllustrationPath() {
		return "horizon-theme/user/images/header-privacy.webp";
	}

	protected String getWorkbenchName() {
		return "userprivacy";
	}

	@Override
	protected Component createBody() {
		privacyTitle = new Span();
		privacyCopy = new Span();
		privacyRequest = new Button(VaadinIcon.FILE_TEXT.create());
		privacyRequest.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		// Each click builds a new dialog, so no field values or error text carry over from an
		// earlier opening.
		privacyRequest.addClickListener(event -> openPrivacyRequestDialog());

		privacyRequestList = new Div();
		privacyRequestList.addClassName("user-account-self-service-privacy-list");

		Div card = createActionCard(VaadinIcon.USER_CHECK.create(),
				privacyTitle, privacyCopy, privacyRequest, "user-account-self-service-privacy-card");

		Div body = new Div(card, privacyRequestList);
		body.addClassName("user-account-self-service-body");
		return body;
	}

	@Override
	protected void translateView() {
		super.translateView();
		// The superclass may call translateView before createBody has run; without this guard,
		// setText would be called on null.
		if (privacyTitle == null) {
			return;
		}
		privacyTitle.setText(tr("privacy.card.title"));
		privacyCopy.setText(tr("privacy.card.copy"));
		privacyRequest.setText(tr("privacy.request"));
		// The list is rebuilt here too, so its type, status and date labels follow a language
		// change.
		refreshPrivacyRequests();
	}

	private User currentUser() {
		return securityService.getUser();
	}

	private void openPrivacyRequestDialog() {
		Dialog dialog = createPrivacyRequestDialog();
		dialog.open();
	}

	// Builds a fresh, self-contained dialog whose components are handed to submitPrivacyRequest;
	// it keeps no state in fields.
	Dialog createPrivacyRequestDialog() {
		ComboBox<PrivacyCaseType> caseType = new ComboBox<>(tr("privacy.dialog.caseType"));
		// The three types are sorted by their translated label with a collator for the current
		// locale, so the order follows the displayed text rather than the enum order.
		Collator collator = Collator.getInstance(getLocale());
		caseType.setItems(List.of(
				PrivacyCaseType.ACCESS,
				PrivacyCaseType.EXPORT,
				PrivacyCaseType.ERASURE).stream()
				.sorted((left, right) -> collator.compare(privacyCaseTypeLabel(left), privacyCaseTypeLabel(right)))
				.toList());
		caseType.setItemLabelGenerator(this::privacyCaseTypeLabel);
		caseType.setRequiredIndicatorVisible(true);
		caseType.setWidthFull();

		TextArea message = new TextArea(tr("privacy.dialog.message"));
		message.setWidthFull();
		message.setMaxLength(4000);

		// Stays hidden until a submit fails; it is shared by the missing-type check and every
		// exception branch.
		Div error = new Div();
		error.addClassNames("text-error", "form-error-message");
		error.setVisible(false);

		Button cancel = new Button(tr("privacy.dialog.cancel"), VaadinIcon.BAN.create());
		cancel.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		Button submit = new Button(tr("privacy.dialog.submit"), VaadinIcon.CHECK.create());
		submit.addThemeVariants(ButtonVariant.LUMO_PRIMARY);

		VerticalLayout content = new VerticalLayout(caseType, message, error);
		content.setPadding(false);
		content.setSpacing(true);
		content.setWidthFull();

		Dialog dialog = new WorkbenchDialog(tr("privacy.dialog.title"), content, cancel, submit) {
			public String getI18nPrefix() {
				return I18N_PREFIX_FORM;
			}
		};
		// With strict modality, the page behind the dialog cannot be used while the dialog is
		// open.
		dialog.setModality(ModalityMode.STRICT);
		cancel.addClickListener(event -> dialog.close());
		cancel.addClickShortcut(Key.ESCAPE);
		submit.addClickListener(event -> submitPrivacyRequest(dialog, caseType, message, error));
		// The Enter shortcut on submit works from the combo box. The listener below keeps Enter
		// inside the message area from triggering it.
		submit.addClickShortcut(Key.ENTER);
		// Enter in the message inserts a line break and stops there, so it does not submit.
		Shortcuts.addShortcutListener(message, () -> { }, Key.ENTER).listenOn(message).allowBrowserDefault();
		return dialog;
	}

	void submitPrivacyRequest(Dialog dialog, ComboBox<PrivacyCaseType> caseType, TextArea message, Div error) {
		PrivacyCaseType selectedType = caseType.getValue();
		// With no type chosen, the field is marked invalid and the same text appears in the error
		// area. The service is not called and the dialog stays open.
		if (selectedType == null) {
			caseType.setInvalid(true);
			caseType.setErrorMessage(tr("privacy.dialog.validation.caseType.required"));
			error.setText(tr("privacy.dialog.validation.caseType.required"));
			error.setVisible(true);
			return;
		}
		try {
			PrivacySelfServiceResult result = privacySelfServiceService.requestPrivacyCase(
					currentUser(), appIdentity.getAppId(), selectedType, message.getValue());
			// The list is refreshed before the dialog closes, so the new case, or the one the
			// duplicate result points to, is already visible.
			refreshPrivacyRequests();
			dialog.close();
			// A duplicate result still closes the dialog, but it shows a warning instead of the
			// success message.
			if (result.duplicate()) {
				NotificationUtil.showWarning(tr("privacy.notification.duplicate"));
				return;
			}
			NotificationUtil.showSuccess(tr("privacy.notification.created"));
		} catch (RateLimitExceededException ex) {
			showPrivacyRequestError(error, tr("privacy.notification.rateLimit",
					formatRetryAfter(ex.getRetryAfterSeconds())));
		} catch (BusinessValidationException ex) {
			// The exception's key is looked up with an empty prefix rather than under
			// I18N_PREFIX_FORM, and the exception's params fill it.
			showPrivacyRequestError(error, i18n(ex.getI18nKey()).prefix("").params(ex.getParams()).get());
		} catch (Exception ex) {
			// This call comes first, so an exception it rethrows propagates instead of being
			// logged and shown as the generic error.
			DemoAccess.rethrowIfDenied(ex);
			StructuredLogEvent.issueCandidate(IssueCandidateEventCode.PRIVACY_REQUEST_SUBMISSION_FAILED)
					.logError(LOG, "Privacy request submission failed", ex);
			showPrivacyRequestError(error, tr("privacy.notification.genericError"));
		}
	}

	// Picks the largest fitting unit (seconds, minutes, hours, days), rounding up.
	private String formatRetryAfter(long retryAfterSeconds) {
		// Values below 1, including 0 and negatives, are shown as 1 second. For 3601, minutes =
		// ceilDiv(3601, 60) = 61, which is not below 60, so hours = ceilDiv(61, 60) = 2, giving
		// the two-hours text.
		long seconds = Math.max(1, retryAfterSeconds);
		if (seconds < 60) {
			return quantity("privacy.duration.second", seconds);
		}
		long minutes = ceilDiv(seconds, 60);
		if (minutes < 60) {
			return quantity("privacy.duration.minute", minutes);
		}
		long hours = ceilDiv(minutes, 60);
		// Hours are kept up to 47. At 48 the result is ceilDiv(48, 24) = 2 days, and at 49 it is 3
		// days.
		if (hours < 48) {
			return quantity("privacy.duration.hour", hours);
		}
		return quantity("privacy.duration.day", ceilDiv(hours, 24));
	}

	private long ceilDiv(long value, long divisor) {
		// This assumes a positive divisor and a non-negative value. For example, ceilDiv(61, 60) =
		// 120 / 60 = 2 and ceilDiv(60, 60) = 119 / 60 = 1.
		return (value + divisor - 1) / divisor;
	}

	private String quantity(String key, long amount) {
		// Only exactly 1 takes the ".one" key. Every other amount takes ".many", and the amount is
		// passed as the translation parameter.
		String suffix = amount == 1 ? ".one" : ".many";
		return tr(key + suffix, amount);
	}

	private void showPrivacyRequestError(Div error, String message) {
		error.setText(message);
		error.setVisible(true);
	}

	private void refreshPrivacyRequests() {
		if (privacyRequestList == null) {
			return;
		}
		// Old rows are cleared first, so repeated refreshes never stack duplicate entries.
		privacyRequestList.removeAll();
		// Without a user, app identity or service, the list is left empty and no lookup is made.
		if (currentUser() == null || appIdentity == null || privacySelfServiceService == null) {
			privacyRequestList.setText("");
			return;
		}
		List<PrivacyCase> requests = privacySelfServiceService.findRequests(currentUser(), appIdentity.getAppId());
		// With no requests, nothing is added, not even the title.
		if (requests == null || requests.isEmpty()) {
			return;
		}
		Span title = new Span(tr("privacy.requests.title"));
		title.addClassName("user-account-self-service-privacy-list-title");
		privacyRequestList.add(title);
		// Rows appear in the order the service returns them.
		requests.forEach(request -> privacyRequestList.add(createPrivacyRequestRow(request)));
	}

	private Div createPrivacyRequestRow(PrivacyCase request) {
		Div row = new Div();
		row.addClassName("user-account-self-service-privacy-list-row");

		Span type = new Span(privacyCaseTypeLabel(request.getCaseType()));
		type.addClassName("user-account-self-service-privacy-request-type");
		Badge status = new Badge(privacyCaseStatusLabel(request.getStatus()));
		status.addThemeVariants(BadgeVariant.SMALL);
		// COMPLETED is green (success), REJECTED is red (error), and every other status, including
		// null, uses the contrast style.
		if (request.getStatus() == PrivacyCaseStatus.COMPLETED) {
			status.addThemeVariants(BadgeVariant.SUCCESS);
		} else if (request.getStatus() == PrivacyCaseStatus.REJECTED) {
			status.addThemeVariants(BadgeVariant.ERROR);
		} else {
			status.addThemeVariants(BadgeVariant.CONTRAST);
		}
		Div summary = new Div(type, status);
		summary.addClassName("user-account-self-service-privacy-request-summary");

		Div dates = new Div(
				createPrivacyDate("privacy.requests.requested", format(request.getRequestedAt())),
				createPrivacyDate("privacy.requests.due", format(request.getDueAt())));
		dates.addClassName("user-account-self-service-privacy-request-dates");

		row.add(summary, dates);
		// The rejection block is added only for rejected cases, below the dates.
		createRejectionReason(request).ifPresent(row::add);
		return row;
	}

	private Optional<Div> createRejectionReason(PrivacyCase request) {
		if (request.getStatus() != PrivacyCaseStatus.REJECTED) {
			return Optional.empty();
		}
		Span label = new Span(tr("privacy.requests.rejectionReason"));
		label.addClassName("user-account-self-service-privacy-rejection-label");
		String reason = request.getRejectionReason();
		// A null or blank reason is replaced by the fallback text, so a rejected row never shows
		// an empty reason.
		Span text = new Span(reason == null || reason.isBlank()
				? tr("privacy.requests.rejectionReasonFallback")
				: reason);
		text.addClassName("user-account-self-service-privacy-rejection-text");
		Div wrapper = new Div(label, text);
		wrapper.addClassName("user-account-self-service-privacy-rejection");
		return Optional.of(wrapper);
	}

	private Div createPrivacyDate(String key, String value) {
		Span label = new Span(tr(key));
		label.addClassName("user-account-self-service-privacy-date-label");
		Span date = new Span(value);
		date.addClassName("user-account-self-service-privacy-date-value");
		Div wrapper = new Div(label, date);
		wrapper.addClassName("user-account-self-service-privacy-date");
		return wrapper;
	}

	private String privacyCaseTypeLabel(PrivacyCaseType type) {
		if (type == null) {
			return "";
		}
		// The lowercased enum name forms the key: ERASURE becomes privacy.type.erasure, which tr
		// looks up as privacyselfservice.form.privacy.type.erasure.
		return tr("privacy.type." + type.name().toLowerCase());
	}

	private String privacyCaseStatusLabel(PrivacyCaseStatus status) {
		if (status == null) {
			return "";
		}
		return tr("privacy.status." + status.name().toLowerCase());
	}

	private String tr(String key, Object... params) {
		// Every label on this page goes through here, so the keys used above omit the form prefix.
		return getSafeTranslation(I18N_PREFIX_FORM + key, params);
	}

	private String format(LocalDateTime dateTime) {
		return FormatUtil.formatDate(dateTime, getLocale());
	}
}
