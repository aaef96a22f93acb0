/**
 * Makes types in this package non-null unless annotated nullable.
 */
@NullMarked
package ch.horizon.tenant.service;

import org.jspecify.annotations.NullMarked;
