package pellevan.saykit.ads;

import java.lang.reflect.Field;

public abstract class FieldReader {
    /**
     * Reads a static String field by reflection. Returns "" when the field is missing or
     * unreadable, holds a non-String value, or holds null.
     */
    public static final String readStaticString(Class aClass, String field) {
        Field field2 = null;
        try {
            field2 = aClass.getDeclaredField(field);
        } catch (Throwable t) {
            
        }
        if (field2 == null) {
            return "";
        }
        if (field2.isAccessible()) {
            String res = null;
            try {
                res = (String) field2.get(null);
            } catch (Throwable t2) {
                
            }
            return res != null ? res : "";
        }
        // Access is opened only for this read and turned off again afterwards. Failures at either
        // step are ignored.
        try {
            field2.setAccessible(true);
        } catch (Throwable t3) {
            
        }
        String res2 = null;
        
            try {
                res2  = (String) field2.get(null);
            } catch (Throwable t4) {
                
            }
        try {
            field2.setAccessible(false);
        } catch (Throwable t5) {
            
        }
        return res2 != null ? res2 : "";
    }
}
