/*
 * An unchecked IllegalStateException subtype that carries only the given message.
 */
package ch.horizon.subscription.service;

public class SeedCatalogResetBlockedException extends IllegalStateException {

    public SeedCatalogResetBlockedException(String message) {
        super(message);
    }
}
