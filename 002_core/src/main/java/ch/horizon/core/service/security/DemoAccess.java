/*
 * Reads the authentication of the current thread's security context to decide whether a write may
 * go ahead. checkWriteAllowed defers to a MutationPermission principal and otherwise denies only
 * sessions that hold the demo role. rethrowIfDenied lets code that catches broad exceptions pass
 * such a denial on.
 */
package ch.horizon.core.service.security;

import ch.horizon.core.data.base.exception.DemoWriteDeniedException;
import ch.horizon.core.data.base.exception.MutationDeniedException;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The write guard of read-only sessions, worked out from the current Spring Security authentication.
 */
public final class DemoAccess {

    private static final String DEMO_AUTHORITY = "ROLE_DEMO";

    private DemoAccess() {
    }

    /**
     * A principal that decides on writes itself is asked; otherwise a demo session may not write.
     */
    public static void checkWriteAllowed() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // With no authentication at all the write is let through, so code running outside a login
        // is never denied here.
        if (authentication == null) {
            return;
        }
        // A MutationPermission principal replaces the role check entirely: even with the demo
        // role, its own answer is final.
        if (authentication.getPrincipal() instanceof MutationPermission permission) {
            permission.checkWriteAllowed();
            return;
        }
        if (hasDemoAuthority(authentication)) {
            throw new DemoWriteDeniedException();
        }
    }

    public static boolean isDemo() {
        return hasDemoAuthority(SecurityContextHolder.getContext().getAuthentication());
    }

    /**
     * Rethrows a denied mutation found in the cause chain, so catch blocks do not swallow it.
     */
    public static void rethrowIfDenied(Throwable throwable) {
        Throwable current = throwable;
        while (current != null) {
            if (current instanceof MutationDeniedException denied) {
                throw denied;
            }
            // A cause that returns itself ends the walk instead of looping forever.
            current = current.getCause() == current ? null : current.getCause();
        }
    }

    private static boolean hasDemoAuthority(Authentication authentication) {
        // An unauthenticated token counts as not demo, even when it carries the demo role.
        if (authentication == null || !authentication.isAuthenticated()) {
            return false;
        }
        return authentication.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .anyMatch(DEMO_AUTHORITY::equals);
    }
}
