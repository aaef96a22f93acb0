/*
 * Adds no behaviour: it is Spring's BCrypt hashing, also typed as the user module's encoder.
 */
package ch.horizon.security.encoder;

import ch.horizon.user.encoder.UserPasswordEncoder;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

public class BackendUserPasswordEncoder extends BCryptPasswordEncoder implements UserPasswordEncoder {
}
