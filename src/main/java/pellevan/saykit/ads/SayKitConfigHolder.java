package pellevan.saykit.ads;

import pellevan.saykit.SayKitConfig;

public final class SayKitConfigHolder implements ConfigSource {
    /**
     * Every boolean option starts false. The field is public and can be replaced at any time.
     */
    public SayKitConfig config = new SayKitConfig(false, false, false,
            false, false, false, false, 0, 255, null);

    public final SayKitConfig getConfig() {
        return config;
    }

    /**
     * Moves the remote config cached under the app version sourceVersion to the current version.
     */
    public final void migrate(String sourceVersion) {
        SdkConfig.INSTANCE.migrate(sourceVersion);
    }
}
