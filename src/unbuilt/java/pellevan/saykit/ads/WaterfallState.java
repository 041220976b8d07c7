/*
 * A waterfall result holding a timestamp and the list of entries it was built with.
 */
package pellevan.saykit.ads;

import java.util.List;

public final class WaterfallState implements WaterfallResult {

    public final long timestamp;
    public final List entries;

    public WaterfallState(long timestamp, List entries) {
        this.timestamp = timestamp;
        this.entries = entries;
    }
}
