package pellevan.saykit.ads;

public final class CompressionFactory {
    /**
     * Maps 1 to GZip, 2 to Brotli and 3 to ZStd. Any other id, including 0, gives null.
     */
    public static CompressionType fromId(int i) {
        CompressionType compressionType = CompressionType.Brotli;
        if (i == 2) {
            return compressionType;
        }
        CompressionType compressionType2 = CompressionType.GZip;
        if (i == 1) {
            return compressionType2;
        }
        CompressionType compressionType3 = CompressionType.ZStd;
        if (i == 3) {
            return compressionType3;
        }
        return null;
    }
}
