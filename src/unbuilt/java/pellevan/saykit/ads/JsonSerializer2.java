package pellevan.saykit.ads;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-backed serializer. The Gson instance is fetched from the provider on every call.
 */
public final class JsonSerializer2 implements SerializerHolder, GsonProvider {
    public final GsonProvider provider;

    public JsonSerializer2(AppComponent appComponent) {
        this.provider = appComponent;
    }

    public final PayloadData parse(String json) {
        return this.provider.getGson().fromJson(json, PayloadData.class);
    }

    public final String toJson(List list) {
        // Passing the token's generic type rather than the raw List class lets Gson use the
        // declared element type.
        TypeToken typeToken = new ListTypeToken();
        return this.provider.getGson().toJson(list, typeToken.getType());
    }

    public final String toJson(PayloadData payloadData) {
        return this.provider.getGson().toJson(payloadData, PayloadData.class);
    }

    public final String toJson(ArrayList arrayList) {
        TypeToken typeToken = new ArrayListTypeToken();
        return this.provider.getGson().toJson(arrayList, typeToken.getType());
    }

    @Override
    public final Gson getGson() {
        return this.provider.getGson();
    }
}
