/*
 * Mutable holder for a first-start timestamp, a list of CPM records and a list of analyzed event
 * names; the timestamp is 0 until it is set. Getters return the live lists and setters replace
 * them, so a list fetched before a setter call is no longer the list held here.
 */
package pellevan.saykit.ads;

import java.util.ArrayList;
import java.util.List;

public final class AnalyticsState {
    private int FirstStartTimestamp;
    private List<CpmRecord> Data = new ArrayList<CpmRecord>();
    private List<String> AnalyzedEvents = new ArrayList<String>();

    public final List<String> getAnalyzedEvents() {
        return AnalyzedEvents;
    }

    public final List<CpmRecord> getData() {
        return Data;
    }

    public final int getFirstStartTimestamp() {
        return FirstStartTimestamp;
    }

    public final void setAnalyzedEvents(List<String> list) {
        this.AnalyzedEvents = list;
    }

    public final void setData(List<CpmRecord> list) {
        this.Data = list;
    }

    public final void setFirstStartTimestamp(int timestampNow) {
        this.FirstStartTimestamp = timestampNow;
    }
}
