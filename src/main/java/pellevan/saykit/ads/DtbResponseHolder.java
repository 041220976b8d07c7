/*
 * Wraps a successful Amazon DTB ad response. AdResponseCallback builds it on success and
 * AdErrorHolder on failure.
 */
package pellevan.saykit.ads;

import com.amazon.device.ads.DTBAdResponse;

public final class DtbResponseHolder implements AdErrorProvider {

    public final DTBAdResponse response;

    public DtbResponseHolder(DTBAdResponse dtbAdResponse) {
        this.response = dtbAdResponse;
    }

    public final DTBAdResponse getResponse() {
        return this.response;
    }
}
