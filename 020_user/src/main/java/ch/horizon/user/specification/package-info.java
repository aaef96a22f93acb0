/**
 * Makes types in this package non-null by default under JSpecify.
 */
@NullMarked
package ch.horizon.user.specification;

import org.jspecify.annotations.NullMarked;
