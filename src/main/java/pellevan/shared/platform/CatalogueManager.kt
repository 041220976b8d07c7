package pellevan.shared.platform

/** The catalogue's store. */
class CatalogueManager {
    /** An event of the store: its name and its params. */
    fun interface EventCallback {
        fun onEvent(name: String, params: String)
    }

    /** The store has shown the catalogue for a placement. */
    fun interface ShownCallback {
        fun onShown(placement: String)
    }
}
