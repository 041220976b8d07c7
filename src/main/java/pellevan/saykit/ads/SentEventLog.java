/*
 * Holds a replaceable list of sent event names. The getter returns the live list itself, not a
 * copy.
 */
package pellevan.saykit.ads;

import java.util.ArrayList;
import java.util.List;

public final class SentEventLog {
    private List<String> SentEvents = new ArrayList<String>();

    public final List<String> getSentEvents() {
        return SentEvents;
    }

    public final void setSentEvents(List<String> list) {
        this.SentEvents = list;
    }
}
