package ch.horizon.user.encoder;

/** Hashes user passwords and checks raw passwords against stored hashes. */
public interface UserPasswordEncoder {
  String encode(CharSequence rawPassword);

  /**
   * encodedPassword is a value earlier returned by encode, not raw text.
   */
  boolean matches(CharSequence rawPassword, String encodedPassword);
}
