/*
 * Reads the host app's package name and version once, at construction, from the package manager.
 */
package pellevan.shared.common

import android.content.Context
import android.os.Build

/** The host app's package name and version. */
class AppInfo(context: Context) {
    class Version(val name: String, val code: Int)

    val packageName: String = context.packageName

    /**
     * From API 28 the long version code is read and narrowed to Int.
     */
    val version: Version = context.packageManager.getPackageInfo(packageName, 0).let {
        @Suppress("DEPRECATION")
        Version(it.versionName.orEmpty(), if (Build.VERSION.SDK_INT >= 28) it.longVersionCode.toInt() else it.versionCode)
    }
}
