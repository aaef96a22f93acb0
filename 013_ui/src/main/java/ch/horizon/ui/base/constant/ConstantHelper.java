/*
 * Finds UIConstant instances held in static fields of a class and matches them by value.
 * getFromValue rescans the class by reflection on every call, so code that does many lookups can
 * build the list once with toList and pass it to findFromValue.
 */
package ch.horizon.ui.base.constant;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.ReflectionUtils;

public class ConstantHelper {


    public static List<UIConstant> toList(final Class constants) {
        final List<UIConstant> uiConstants = new ArrayList<UIConstant>();
        // Spring's doWithFields also visits fields inherited from superclasses, but it does not
        // include fields of nested classes.
        ReflectionUtils.doWithFields(constants, new ReflectionUtils.FieldCallback() {
                @Override
                public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
                    Object fieldValue = field.get(null);
                    if (fieldValue instanceof UIConstant) {
                        uiConstants.add((UIConstant) fieldValue);
                    }
                }
            }, new ReflectionUtils.FieldFilter() {
                @Override
                public boolean matches(Field field) {
                    // Static fields only, because field.get(null) below needs no instance.
                    return Modifier.isStatic(field.getModifiers());
                }
            }
        );
        return uiConstants;
    }

    public static UIConstant getFromValue(final Class constants, Object value) {
        return findFromValue(toList(constants), value);
    }

    public static UIConstant findFromValue(final List<UIConstant> uiConstants, Object value) {
        for (UIConstant uiConstant : uiConstants) {
            // The first match by equals wins. For example, "DE" in Country.class returns
            // Country.DE, and no match returns null.
            if (uiConstant.value.equals(value)) {
                return uiConstant;
            }
        }
        return null;
    }
}
