package pellevan.saykit.ads

import pellevan.shared.common.AppInfo

/** The app's version name with the segment the config assigns ("1.2-b"), or the name alone without one. */
class AppVersionWithSegmentImpl(private val appInfo: AppInfo) {
    fun fullVersion(): String =
        SdkConfig.config.runtime.segment.let { if (it.isEmpty()) appInfo.version.name else "${appInfo.version.name}-$it" }
}

/** The SDK's own version. */
class SdkInfoImpl {
    val code: Int = 1

    val name: String = "1.0"
}
