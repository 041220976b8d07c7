/*
 * Gson helpers built on the shared Gson instance from ServiceLocator2. The OrThrow variants turn a
 * null or blank result into an IllegalArgumentException instead of returning it.
 */
package pellevan.saykit.ads;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Map;

import pellevan.shared.util.StringKt;

public final class JsonUtils {

    public static final int DEFAULT_FLAG = 0;

    public static final Object fromJsonOrThrow(String str, Type type) {
        Object value = getGson().fromJson(str, type);
        // Gson returns null for empty input or the literal "null", which this turns into an
        // exception.
        if (value != null) {
            return value;
        }
        throw new IllegalArgumentException("Failed to deserialize json");
    }

    public static final String toJsonOrThrow(Object obj, Type type) {
        // The output is trimmed, and an all-blank result throws. Serializing null gives "null",
        // which is not blank and passes.
        String json = StringKt.getTrimOrNullIfBlank(getGson().toJson(obj, type));
        if (json != null) {
            return json;
        }
        throw new IllegalArgumentException("Failed to serialize object");
    }

    /**
     * The JSON of a map, with type giving Gson the map's full generic type.
     */
    public static String toJson(Map<String, ?> map, Type type) {
        return getGson().toJson(map, type);
    }

    static {
        // Touching INSTANCE forces ServiceLocator2 to initialize before getGson reads its
        // gsonLazy.
        final ServiceLocator2 serviceLocator2 = ServiceLocator2.INSTANCE;
    }

    public static Gson getGson() {
        return ServiceLocator2.gsonLazy.getValue();
    }
}
