/*
 * Gives access to the display state and to the ads registry.
 */
package pellevan.saykit.ads;

public interface DisplayDependencies {
    ContextSource getDisplayState();

    AdsRegistry getAdsRegistry();
}
