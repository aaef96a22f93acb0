/*
 * Loads finance sample data for the local preview user once the application is ready, only under
 * the h2 profile and when the preview sample-data property is true. It checks demo write access,
 * looks up the fixed preview account, and rejects it unless it is a plain USER without DEMO or
 * ADMIN and without a pending password change. It keeps any template already loaded for that user,
 * or else uses CHF_ONLY. It then runs loadFor under a temporary security context authenticated as
 * that user, and logs success. @Order(20) sorts it after the seed listener at @Order(1), which
 * creates this account.
 */
package ch.horizon.app.service;

import ch.horizon.core.data.base.exception.DemoWriteDeniedException;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.service.sampledata.FinanceSampleDataService;
import ch.horizon.finance.service.sampledata.FinanceSampleDataTemplate;
import ch.horizon.security.domain.BackendUser;
import ch.horizon.user.model.Role;
import ch.horizon.user.model.User;
import ch.horizon.user.service.UserService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Profile("h2")
@Order(20)
@ConditionalOnProperty(name = "horizon.preview.sample-data.enabled", havingValue = "true")
public class FinflowPreviewSampleDataInitialization implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger LOG = LoggerFactory.getLogger(FinflowPreviewSampleDataInitialization.class);
    private final UserService users;
    private final FinanceSampleDataService samples;

    public FinflowPreviewSampleDataInitialization(UserService users, FinanceSampleDataService samples) {
        this.users = users;
        this.samples = samples;
    }

    @Override
    @Transactional
    public void onApplicationEvent(ApplicationReadyEvent event) {
        DemoAccess.checkWriteAllowed();
        // A missing account throws out of the ready-event handler instead of skipping the load.
        User user = users.findByEmail("user@sample-company.example")
                .orElseThrow(() -> new IllegalStateException("Local preview user is missing"));
        // DEMO is checked first, so a demo account gets DemoWriteDeniedException and not the
        // generic IllegalStateException below.
        if (user.getRoles().contains(Role.DEMO)) {
            throw new DemoWriteDeniedException();
        }
        // Example: the seeded account with roles {USER} and no password change passes; the seeded
        // admin with {ADMIN, USER} fails on ADMIN.
        if (!user.getRoles().contains(Role.USER) || user.getRoles().contains(Role.ADMIN)
                || user.isPasswordChangeRequired()) {
            throw new IllegalStateException("Local preview requires an unrestricted non-admin test user");
        }

        FinanceSampleDataTemplate template = samples.getSampleDataState(user)
                .loadedTemplate()
                .orElse(FinanceSampleDataTemplate.CHF_ONLY);
        // The current context is captured so that the finally block restores it even when loadFor
        // throws.
        SecurityContext previous = SecurityContextHolder.getContext();
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        BackendUser principal = new BackendUser(user);
        // The token is marked authenticated, with null credentials and the principal's own
        // authorities, so code run inside loadFor sees this user as the caller.
        context.setAuthentication(UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.getAuthorities()));
        try {
            SecurityContextHolder.setContext(context);
            samples.loadFor(user, template);
        } finally {
            SecurityContextHolder.setContext(previous);
        }
        // Reached only when loadFor returns normally, so a logged success means the load
        // completed.
        StructuredLogEvent.operational("PREVIEW_SAMPLE_DATA_READY", "startup")
                .with(StructuredLogField.APP, "finflow")
                .with(StructuredLogField.RESULT, "success")
                .logInfo(LOG, "Local preview sample data is ready");
    }
}
