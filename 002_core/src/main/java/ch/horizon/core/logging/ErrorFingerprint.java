/*
 * Reduces an error to a fixed-length hash key. The Throwable overload walks to the deepest cause
 * and builds a text from its class and first stack frame. The String overload then hashes that
 * text together with the event code, so equal inputs always give the same key.
 */
package ch.horizon.core.logging;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * A stable SHA-256 fingerprint (64 lowercase hex characters) that groups issue candidates of the
 * same kind: the event code plus the root cause's type and its top stack frame, or plain material.
 */
public final class ErrorFingerprint {

    private ErrorFingerprint() {
    }

    public static String create(IssueCandidateEventCode eventCode, Throwable throwable) {
        Throwable root = throwable;
        // A cause that points to itself stops the walk instead of looping on it.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        StringBuilder material = new StringBuilder(root.getClass().getName());
        StackTraceElement[] trace = root.getStackTrace();
        // Without stack frames, the key rests on the root class name alone.
        if (trace.length > 0) {
            material.append('@').append(trace[0].getClassName()).append('#').append(trace[0].getMethodName());
        }
        return create(eventCode, material.toString());
    }

    public static String create(IssueCandidateEventCode eventCode, String material) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(eventCode.name().getBytes(StandardCharsets.UTF_8));
            // The zero byte separates the code name from the material, so two different splits of
            // the same text do not hash alike.
            digest.update((byte) 0);
            digest.update(material.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
