/*
 * Names three compression kinds; CompressionFactory2.fromCode maps codes 1, 2 and 3 to them and
 * any other code to null.
 */
package pellevan.saykit.ads;

import kotlin.enums.EnumEntriesKt;

public enum Compression {
    GZip(1),
    Brotli(2),
    ZStd(3);

    public static final CompressionFactory2 factory;

    static {
        EnumEntriesKt.enumEntries(new Compression[]{GZip, Brotli, ZStd});
        factory = new CompressionFactory2();
    }

    Compression(int code) {
    }
}
