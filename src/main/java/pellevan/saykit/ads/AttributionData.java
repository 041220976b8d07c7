/*
 * Mutable holder for an attribution string and its token. Both start as empty strings rather than
 * null and change only through the setters.
 */
package pellevan.saykit.ads;

public final class AttributionData {

    private String Attribution;
    private String AttributionToken;

    public final String getAttribution() {
        return this.Attribution;
    }

    public final String getAttributionToken() {
        return this.AttributionToken;
    }

    public AttributionData() {
        this.Attribution = "";
        this.AttributionToken = "";
    }

    public final void setAttribution(String attribution) {
        this.Attribution = attribution;
    }

    public final void setAttributionToken(String attributionToken) {
        this.AttributionToken = attributionToken;
    }
}
