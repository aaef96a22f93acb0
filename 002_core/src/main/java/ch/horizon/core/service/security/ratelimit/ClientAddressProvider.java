/*
 * Single no-argument method returning a client address string, so a lambda can implement it.
 */
package ch.horizon.core.service.security.ratelimit;

@FunctionalInterface
public interface ClientAddressProvider {

    String getClientAddress();
}
