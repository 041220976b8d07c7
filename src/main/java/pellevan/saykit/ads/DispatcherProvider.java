package pellevan.saykit.ads;

/**
 * Declares no members. DispatcherHolder implements it and supplies the coroutine dispatchers.
 */
public interface DispatcherProvider {
}
