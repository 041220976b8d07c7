/*
 * Maps a numeric id to a CompressionType: 1 gives GZip, 2 Brotli, 3 ZStd, and any other id gives
 * null.
 */
package pellevan.saykit.ads;

public final class CompressionFactory {
    public static CompressionType fromId(int id) {
        if (id == 2) {
            return CompressionType.Brotli;
        }
        if (id == 1) {
            return CompressionType.GZip;
        }
        if (id == 3) {
            return CompressionType.ZStd;
        }
        return null;
    }
}
