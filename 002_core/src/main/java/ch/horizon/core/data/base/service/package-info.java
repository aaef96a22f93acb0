@NullMarked
package ch.horizon.core.data.base.service;

import org.jspecify.annotations.NullMarked;
