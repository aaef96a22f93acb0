/**
 * Same non-null default for this package's types.
 */
@NullMarked
package ch.horizon.tenant.specification;

import org.jspecify.annotations.NullMarked;
