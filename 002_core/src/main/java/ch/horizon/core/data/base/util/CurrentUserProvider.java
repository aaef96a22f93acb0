/*
 * Abstraction that supplies the current user of type U, or an empty Optional.
 */
package ch.horizon.core.data.base.util;

import java.util.Optional;

public interface CurrentUserProvider<U> {
    Optional<U> get();
}
