/*
 * Records which account, tenant and cookie digest a browser is bound to, as a 128-byte record. The
 * record holds a leading constant, the account and tenant as longs, then the 32-byte digest,
 * leaving 72 bytes of zero padding.
 */
package ch.horizon.app.desktop;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

final class DesktopBrowserBinding {
    private static final long MAGIC = 5064665302710572883L;

    private final long account;
    private final long tenant;
    private final byte[] digest;

    /**
     * Rejects non-positive ids and digests that are not 32 bytes, and keeps its own copy of the
     * digest.
     */
    DesktopBrowserBinding(long account, long tenant, byte[] digest) {
        if (account <= 0 || tenant <= 0 || digest.length != 32) throw new DesktopGrantException();
        this.account = account;
        this.tenant = tenant;
        this.digest = digest.clone();
    }

    boolean matches(long account, long tenant, byte[] candidate) {
        // The digest is compared with MessageDigest.isEqual, which does not stop at the first
        // differing byte.
        return this.account == account && this.tenant == tenant && MessageDigest.isEqual(digest, candidate);
    }

    byte[] encode() {
        return ByteBuffer.allocate(128).putLong(MAGIC).putLong(account).putLong(tenant).put(digest).array();
    }

    static DesktopBrowserBinding decode(byte[] value) {
        if (value.length != 128) throw new DesktopGrantException();
        var data = ByteBuffer.wrap(value);
        if (data.getLong() != MAGIC) throw new DesktopGrantException();
        var account = data.getLong();
        var tenant = data.getLong();
        var candidate = new byte[32];
        data.get(candidate);
        // The rest of the fixed-size record must be zero padding.
        while (data.hasRemaining()) if (data.get() != 0) throw new DesktopGrantException();
        return new DesktopBrowserBinding(account, tenant, candidate);
    }

    /**
     * Hides account, tenant and digest from string output such as logs.
     */
    @Override
    public String toString() { return "DesktopBrowserBinding[redacted]"; }
}
