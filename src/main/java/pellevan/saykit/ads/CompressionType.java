/*
 * Lists three compression kinds, each declared with the id that CompressionFactory.fromId maps
 * back to it, and shares one CompressionFactory as factory.
 */
package pellevan.saykit.ads;

import kotlin.enums.EnumEntriesKt;

public enum CompressionType {
    GZip(1),
    Brotli(2),
    ZStd(3);

    public static final CompressionFactory factory;

    static {
        EnumEntriesKt.enumEntries(new CompressionType[]{GZip, Brotli, ZStd});
        factory = new CompressionFactory();
    }

    CompressionType(int id) {
    }
}
