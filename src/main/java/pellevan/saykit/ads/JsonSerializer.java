/*
 * Serializes PayloadData and lists to JSON and parses PayloadData back. Each call fetches the Gson
 * from the injected GsonProvider and keeps none of its own. The list overloads pass an explicit
 * generic type, so Gson works from the declared element type and not only from the erased runtime
 * class.
 */
package pellevan.saykit.ads;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public final class JsonSerializer implements SerializerHolder, GsonProvider {
    public final GsonProvider dependencies;

    public JsonSerializer(GsonProvider provider) {
        this.dependencies = provider;
    }

    public final PayloadData parse(String json) {
        return this.dependencies.getGson().fromJson(json, PayloadData.class);
    }

    /**
     * The argument's static type picks the overload: a variable declared as ArrayList runs the
     * ArrayList version below, and any other List runs this one.
     */
    public final String toJson(List list) {
        TypeToken typeToken = new ListTypeToken();
        return this.dependencies.getGson().toJson(list, typeToken.getType());
    }

    public final String toJson(PayloadData payloadData) {
        return this.dependencies.getGson().toJson(payloadData, PayloadData.class);
    }

    public final String toJson(ArrayList arrayList) {
        TypeToken typeToken = new ArrayListTypeToken();
        return this.dependencies.getGson().toJson(arrayList, typeToken.getType());
    }

    @Override
    public final Gson getGson() {
        return this.dependencies.getGson();
    }
}
