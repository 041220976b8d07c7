/*
 * Reads a static String field by reflection. It returns an empty string when the field is missing,
 * unreadable, not a String or null.
 */
package pellevan.saykit.ads;

import java.lang.reflect.Field;

public abstract class FieldReader {
    public static final String readStaticString(Class aClass, String fieldName) {
        Field field = null;
        try {
            field = aClass.getDeclaredField(fieldName);
        } catch (Throwable ignored) {
        }
        if (field == null) {
            return "";
        }
        // An already accessible field is read directly. Otherwise access is opened, the value
        // read, and access switched off again.
        if (field.isAccessible()) {
            String value = null;
            try {
                value = (String) field.get(null);
            } catch (Throwable ignored) {
            }
            // A failed read or a failed cast to String leaves value null, which becomes "".
            return value != null ? value : "";
        }
        try {
            field.setAccessible(true);
        } catch (Throwable ignored) {
        }
        String value = null;
        try {
            value = (String) field.get(null);
        } catch (Throwable ignored) {
        }
        // This runs even when the read failed, so the flag does not stay open.
        try {
            field.setAccessible(false);
        } catch (Throwable ignored) {
        }
        return value != null ? value : "";
    }
}
