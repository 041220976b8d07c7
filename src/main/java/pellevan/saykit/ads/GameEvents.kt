package pellevan.saykit.ads

/** The game's taps: the screen and the element tapped. */
object ClickTracker {
    fun trackClick(screen: String?, element: String?) {
        ServiceLocator2.eventTracker.value.trackEvent("click", extra = screen, extra2 = element)
    }
}

/** The game's currencies: each change is stored as the new total and sent with its amount and place. */
class AmountsSourceImpl(private val storage: StorageImpl, private val tracker: EventTracker) {
    fun softIncome(amount: Long, total: Long, place: String?, extra: String?) {
        storage.setCurrencySoftNew(total)
        tracker.trackEvent("soft_income", amount, total, extra = place, extra2 = extra)
    }

    fun softOutcome(amount: Long, total: Long, place: String?, extra: String?) {
        storage.setCurrencySoftNew(total)
        tracker.trackEvent("soft_outcome", amount, total, extra = place, extra2 = extra)
    }

    fun hardIncome(amount: Long, total: Long, place: String?, extra: String?) {
        storage.setCurrencyHardNew(total)
        tracker.trackEvent("hard_income", amount, total, extra = place, extra2 = extra)
    }

    fun hardOutcome(amount: Long, total: Long, place: String?, extra: String?) {
        storage.setCurrencyHardNew(total)
        tracker.trackEvent("hard_outcome", amount, total, extra = place, extra2 = extra)
    }
}

/** The game's context (a mode, a screen, ...) that every event carries from now on. */
class GameContextStoreImpl(private val storage: StorageImpl) {
    fun set(context: String) {
        storage.gameContextPref.setValue(context)
    }
}

/** The session id: one per launch, kept as the last session in the session store. */
class SessionHolderImpl(store: SessionStore) {
    private val id = java.util.UUID.randomUUID().toString().also { store.setLastSession(it) }

    fun sessionId(): String = id
}
