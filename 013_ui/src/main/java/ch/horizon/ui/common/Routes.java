/*
 * Collects route paths as plain string constants without a leading slash, so they can be given to
 * NavigationService.navigate(String) or used in annotation attributes; they are grouped into
 * sign-in and account recovery, public information pages, and signed-in user pages.
 */
package ch.horizon.ui.common;

import ch.horizon.core.common.annotation.GeneratedExclude;

@GeneratedExclude
public final class Routes {

    public static final String LOGIN_VIEW = "login";
    public static final String TWO_FACTOR_CHALLENGE_VIEW = "two-factor";
    /**
     * The setup route sits one segment below the challenge route, so "two-factor/setup" is its own
     * path and not a parameter of "two-factor".
     */
    public static final String TWO_FACTOR_SETUP_VIEW = "two-factor/setup";
    public static final String REGISTRATION_VIEW = "register";
    public static final String ACTIVATION_VIEW = "activate";
    public static final String FORGOT_PASSWORD_VIEW = "forgot-password";
    public static final String RESET_PASSWORD_VIEW = "reset-password";
    public static final String RESEND_ACTIVATION_VIEW = "resend-activation";

    public static final String DEMO_VIEW = "demo";
    public static final String PRICING_VIEW = "pricing";
    public static final String SECURITY_VIEW = "security";
    public static final String ABOUT_VIEW = "about";
    public static final String BLOG_VIEW = "blog";
    public static final String PARTNERS_VIEW = "partners";
    public static final String CONTACT_VIEW = "contact";
    public static final String IMPRINT_VIEW = "imprint";
    public static final String PRIVACY_VIEW = "privacy";
    public static final String TERMS_VIEW = "terms";
    public static final String COMPLIANCE_VIEW = "compliance";

    /**
     * AppIdentity.getAuthenticatedStartRoute returns this value unless an implementation overrides
     * it.
     */
    public static final String DASHBOARD_VIEW = "dashboard";
    public static final String USER_PROFILE_VIEW = "user-profile";
    public static final String USER_SECURITY_VIEW = "user-security";
    public static final String USER_PRIVACY_VIEW = "user-privacy";

    private Routes() {
        // util
    }

}
