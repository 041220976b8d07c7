package pellevan.saykit.ads;

/**
 * Reverses Compression's codes: 1 is GZip, 2 Brotli, 3 ZStd. Any other code, including 0, gives
 * null.
 */
public final class CompressionFactory2 {

    // Maps a compression code to its value; null for an unknown code.
    public static Compression fromCode(int code) {
        if (code == 2) {
            return Compression.Brotli;
        }
        if (code == 1) {
            return Compression.GZip;
        }
        if (code == 3) {
            return Compression.ZStd;
        }
        return null;
    }
}
