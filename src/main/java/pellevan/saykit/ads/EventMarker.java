package pellevan.saykit.ads;

/**
 * Empty marker interface implemented by InstallerDelegate; it declares no methods at all.
 */
public interface EventMarker {
}
