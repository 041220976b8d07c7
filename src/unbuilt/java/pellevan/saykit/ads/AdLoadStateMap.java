/*
 * Maps AppLovin AdLoadState ordinals to switch case numbers: AD_LOADED gives 1, FAILED_TO_LOAD
 * gives 2, and any other state keeps 0.
 */
package pellevan.saykit.ads;

import com.applovin.mediation.MaxNetworkResponseInfo;

public abstract class AdLoadStateMap {
    public static final int[] $SwitchMap$com$applovin$mediation$MaxNetworkResponseInfo$AdLoadState;

    static {
        int[] mapping = new int[MaxNetworkResponseInfo.AdLoadState.values().length];
        // Each entry has its own try, so an enum constant missing from the runtime SDK is skipped
        // instead of failing class initialization.
        try {
            mapping[MaxNetworkResponseInfo.AdLoadState.AD_LOADED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[MaxNetworkResponseInfo.AdLoadState.FAILED_TO_LOAD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$applovin$mediation$MaxNetworkResponseInfo$AdLoadState = mapping;
    }
}
