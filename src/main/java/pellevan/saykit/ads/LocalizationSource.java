package pellevan.saykit.ads;

/**
 * Marker type. LocalizationText casts it to LocalizationSourceImpl to resolve keys.
 */
public interface LocalizationSource {
}
