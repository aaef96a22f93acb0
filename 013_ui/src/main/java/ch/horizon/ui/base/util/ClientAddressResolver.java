/*
 * Turns a servlet request into a client address string, returning "unknown" for a null request, a
 * null remote address or a blank one.
 */
package ch.horizon.ui.base.util;

import jakarta.servlet.http.HttpServletRequest;

public final class ClientAddressResolver {

    private static final String UNKNOWN_ADDRESS = "unknown";

    private ClientAddressResolver() {}

    public static String resolve(HttpServletRequest request) {
        if (request == null) {
            return UNKNOWN_ADDRESS;
        }

        String remoteAddress = request.getRemoteAddr();
        if (remoteAddress == null) {
            return UNKNOWN_ADDRESS;
        }

        String normalizedAddress = remoteAddress.strip();
        return normalizedAddress.isEmpty() ? UNKNOWN_ADDRESS : normalizedAddress;
    }
}
