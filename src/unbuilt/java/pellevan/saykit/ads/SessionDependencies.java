/*
 * Gathers the inputs for session code: feature flags, config, context source, app and version
 * info, the current date and time, the user holder, identifiers, user settings and properties,
 * session tracking and storage, segments and a geo provider.
 */
package pellevan.saykit.ads;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;

public interface SessionDependencies {
    FeatureFlags getFeatureFlags();

    ConfigHolder2 getConfigHolder();

    ContextSource getContextSource();

    AppInfo getAppInfo();

    CurrentDateTime getCurrentDateTime();

    UserHolder getUserHolder();

    IdentifierProvider getIdentifierProvider();

    UserSettings getUserSettings();

    SessionTracker getSessionTracker();

    SegmentProvider getSegmentProvider();

    UserProperties getUserProperties();

    VersionInfo getVersionInfo();

    SessionStore getSessionStore();

    GeoProvider getGeoProvider();
}
