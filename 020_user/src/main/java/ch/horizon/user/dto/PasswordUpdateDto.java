/*
 * Holds the three password form fields as plain mutable properties with Lombok-generated accessors
 * and a no-argument constructor, so a form binder can fill them one by one.
 */
package ch.horizon.user.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user's own password change: the current password and the new one twice.
 */
@Getter
@Setter
@NoArgsConstructor
public class PasswordUpdateDto {
  private String currentPassword;
  private String newPassword;
  private String confirmPassword;
}
