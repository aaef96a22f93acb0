/*
 * Supplies one ApplicationVersionInfo; being functional, a lambda can implement it.
 */
package ch.horizon.ui.version;

@FunctionalInterface
public interface ApplicationVersionProvider {
    ApplicationVersionInfo getVersionInfo();
}
