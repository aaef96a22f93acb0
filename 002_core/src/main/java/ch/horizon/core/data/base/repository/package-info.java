@NullMarked
package ch.horizon.core.data.base.repository;

import org.jspecify.annotations.NullMarked;
