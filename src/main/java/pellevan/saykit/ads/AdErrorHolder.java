/*
 * Wraps an Amazon ads AdError so it can be passed around as an AdErrorProvider.
 */
package pellevan.saykit.ads;

import com.amazon.device.ads.AdError;

public final class AdErrorHolder implements AdErrorProvider {
    public final AdError adError;

    public AdErrorHolder(AdError adError) {
        this.adError = adError;
    }

    public final AdError getAdError() {
        return adError;
    }
}
