/*
 * Lets Gson write a Toggle as the JSON integer 1 or 0 and read it back.
 */
package pellevan.saykit.ads;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class IntFlagJsonAdapter implements JsonDeserializer<Toggle>, JsonSerializer<Toggle> {
    @Override
    public JsonElement serialize(Toggle toggle, Type type, JsonSerializationContext context) {
        // Uses the toggle's enabled field, so any Toggle with enabled true is written as 1.
        return toggle.enabled ? new JsonPrimitive(1) : new JsonPrimitive(0);
    }

    @Override
    public Toggle deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Only exactly 1 gives ON; 0, 2 or -1 all give OFF. A non-primitive element makes
        // getAsJsonPrimitive throw, and a non-numeric string makes getAsInt throw.
        if (json.getAsJsonPrimitive().getAsInt() == 1) {
            return Toggle.ON;
        }
        return Toggle.OFF;
    }
}
