package pellevan.saykit.ads;

/**
 * Marker type. LocalizationText casts it to LocalizationImpl to resolve keys.
 */
public interface LocalizationSource {
}
