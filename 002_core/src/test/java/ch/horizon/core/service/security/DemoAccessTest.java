/*
 * Drives DemoAccess through real security contexts built with TestingAuthenticationToken. The
 * cases are anonymous, ordinary, unauthenticated demo and demo sessions, principals that decide on
 * writes themselves, and the cause-chain search of rethrowIfDenied. Each test sets the context on
 * the current thread, and the after-each hook clears it.
 */
package ch.horizon.core.service.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.horizon.core.data.base.exception.DemoWriteDeniedException;
import ch.horizon.core.data.base.exception.MutationDeniedException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

class DemoAccessTest {

    @AfterEach
    void clearContext() {
        // Without this, the authentication set by one test would leak into the next test on the
        // same thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    void onlyAnAuthenticatedDemoSessionIsDeniedWrites() {
        // No authentication is set yet, so the write is allowed.
        DemoAccess.checkWriteAllowed();
        authenticate("user", true, "ROLE_USER");
        DemoAccess.checkWriteAllowed();
        assertFalse(DemoAccess.isDemo());

        // The demo role on an unauthenticated token is ignored by both checks.
        authenticate("demo", false, "ROLE_USER", "ROLE_DEMO");
        assertFalse(DemoAccess.isDemo());
        DemoAccess.checkWriteAllowed();

        authenticate("demo", true, "ROLE_USER", "ROLE_DEMO");
        assertTrue(DemoAccess.isDemo());
        assertThrows(DemoWriteDeniedException.class, DemoAccess::checkWriteAllowed);
    }

    @Test
    void aMutationPermissionPrincipalDecidesOnWrites() {
        // A permission that does not throw lets the write through despite nothing else being
        // checked.
        authenticate((MutationPermission) () -> { }, true, "ROLE_USER");
        DemoAccess.checkWriteAllowed();

        // The principal's own denial passes through unchanged and keeps its message key.
        authenticate((MutationPermission) () -> {
            throw new MutationDeniedException("error.read_only");
        }, true, "ROLE_USER");
        assertEquals("error.read_only",
                assertThrows(MutationDeniedException.class, DemoAccess::checkWriteAllowed).getI18nKey());
    }

    @Test
    void rethrowIfDeniedFindsADeniedMutationAnywhereInTheCauseChain() {
        DemoWriteDeniedException denied = new DemoWriteDeniedException();
        // The denial sits two causes deep.
        Exception wrapped = new RuntimeException(new IllegalStateException(denied));

        assertSame(denied, assertThrows(DemoWriteDeniedException.class, () -> DemoAccess.rethrowIfDenied(wrapped)));
        // A chain without a denial, and a null throwable, both return quietly.
        DemoAccess.rethrowIfDenied(new RuntimeException(new IllegalStateException()));
        DemoAccess.rethrowIfDenied(null);
        // A cause that returns itself must end the walk rather than loop.
        DemoAccess.rethrowIfDenied(new RuntimeException() {
            @Override
            public synchronized Throwable getCause() {
                return this;
            }
        });
    }

    private static void authenticate(Object principal, boolean authenticated, String... authorities) {
        TestingAuthenticationToken token = new TestingAuthenticationToken(principal, null, authorities);
        // Setting the flag explicitly lets a test build a token that carries roles but is not
        // authenticated.
        token.setAuthenticated(authenticated);
        SecurityContextHolder.getContext().setAuthentication(token);
    }
}
