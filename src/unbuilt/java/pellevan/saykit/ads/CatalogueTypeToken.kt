/*
 * Gives Gson the full Catalogue type wherever a Type is needed.
 */
package pellevan.saykit.ads

import com.google.gson.reflect.TypeToken

class CatalogueTypeToken : TypeToken<Catalogue>()
