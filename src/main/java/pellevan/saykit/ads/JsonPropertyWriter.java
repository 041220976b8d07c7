/*
 * Static helpers write ad fields into a Gson JsonObject; the string and floor_extra helpers skip
 * absent values, while cpm is always written.
 */
package pellevan.saykit.ads;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.List;

public abstract class JsonPropertyWriter {
   /**
    * A null cpm is stored as a JSON null, not omitted.
    */
   public static final void addCpm(JsonObject json, Integer cpm) {
      json.addProperty("cpm", cpm);
   }

   public static final void addStringProperty(JsonObject json, String key, String value) {
      if (value != null) {
         json.addProperty(key, value);
      }

   }

   /**
    * Null or empty lists add nothing; each element must be a String or the cast throws.
    */
   public static final void addFloorExtra(JsonObject json, List floorExtra) {
      if (floorExtra != null) {
         if (floorExtra.isEmpty()) {
            return;
         }

         JsonArray array = new JsonArray();
         Iterator iterator = floorExtra.iterator();

         while (iterator.hasNext()) {
            array.add((String) iterator.next());
         }

         if (array.size() != 0) {
            json.add("floor_extra", array);
         }
      }

   }
}
