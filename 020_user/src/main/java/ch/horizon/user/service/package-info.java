@NullMarked
package ch.horizon.user.service;

import org.jspecify.annotations.NullMarked;
