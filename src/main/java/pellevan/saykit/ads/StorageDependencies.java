/*
 * Gathers what storage code depends on: directories, the SayKit directory, a logger, shared
 * preferences, reporting objects and a coroutine scope.
 */
package pellevan.saykit.ads;

import android.content.SharedPreferences;

import kotlinx.coroutines.CoroutineScope;

public interface StorageDependencies {
    StorageDirectories getStorageDirectories();

    Tagged getSayKitDirectory();

    Logger getLogger();

    SharedPreferences getSharedPreferences();

    ReportingTag getStorage();

    ErrorReporter getMarker();

    CoroutineScope getScope();
}
