@NullMarked
package ch.horizon.user.repository;

import org.jspecify.annotations.NullMarked;
