/*
 * Single-method interface that supplies the PlatformInfo.
 */
package pellevan.saykit.ads;

public interface PlatformInfoProvider {
    PlatformInfo getPlatformInfo();
}
