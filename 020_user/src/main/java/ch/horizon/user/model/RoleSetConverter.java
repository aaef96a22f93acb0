/*
 * Stores a set of roles as one comma-joined text column and reads it back; it applies only where a
 * field names it with @Convert.
 */
package ch.horizon.user.model;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

@Converter(autoApply = false)
public class RoleSetConverter implements AttributeConverter<Set<Role>, String> {

    public static final String DELIMITER = ",";

    @Override
    public String convertToDatabaseColumn(final Set<Role> roles) {
        // Null and empty both become an empty string. The set's iteration order decides the text
        // order, such as ADMIN,USER or USER,ADMIN.
        if (roles == null || roles.isEmpty()) {
            return "";
        }
        return roles.stream()
                .map(Enum::name)
                .collect(Collectors.joining(DELIMITER));
    }

    @Override
    public Set<Role> convertToEntityAttribute(final String joined) {
        if (joined == null || joined.isEmpty()) {
            return new HashSet<>();
        }
        // Each piece must be an exact constant name: "ADMIN, USER" fails on " USER" with
        // IllegalArgumentException, while repeated names collapse into one.
        return Arrays.stream(joined.split(DELIMITER))
                .map(Role::valueOf)
                .collect(Collectors.toSet());
    }
}
