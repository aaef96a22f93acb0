@NullMarked
package ch.horizon.tenant.repository;

import org.jspecify.annotations.NullMarked;
