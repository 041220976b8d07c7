package pellevan.saykit.ads;

/**
 * Marker type with no members. InterstitialLostTracker implements it.
 */
public interface InterstitialState {
}
