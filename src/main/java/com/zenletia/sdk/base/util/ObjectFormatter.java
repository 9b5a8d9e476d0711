/*
 * Builds a one-line text of an object by reflection over the fields its own class declares.
 */
package com.zenletia.sdk.base.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ObjectFormatter {

    /**
     * Formats an object as "ClassName{field=value, ...}" from its instance fields, in declaration
     * order; null gives "null".
     */
    public static String format(Object object) {
        if (object == null) return "null";
        StringBuilder builder = new StringBuilder(object.getClass().getSimpleName()).append('{');
        boolean first = true;
        // Only the object's own class is read, so inherited fields are left out. setAccessible
        // opens private fields, so a class Point with x=1 and y=2 gives Point{x=1, y=2}.
        for (Field field : object.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            if (!first) builder.append(", ");
            first = false;
            try {
                builder.append(field.getName()).append('=').append(field.get(object));
            } catch (IllegalAccessException e) {
                builder.append(field.getName()).append("=?");
            }
        }
        return builder.append('}').toString();
    }
}
