/*
 * Immutable record pairing a secret string with an otpauth URI string.
 */
package ch.horizon.user.dto;

public record TwoFactorSetupDto(String secret, String otpauthUri) {}
