/*
 * Finds which package installed the app, choosing the Android API by platform version. Failures
 * are reported to the logger, to analytics and to Crashlytics. The remaining methods forward to
 * the injected InstallerContext.
 */
package pellevan.saykit.ads;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import pellevan.shared.util.StringKt;

public final class InstallerInfo implements InstallerInfoProvider, InstallerContext {
    public final InstallerContext dependencies;

    @Override
    public Logger getLogger() {
        return dependencies.getLogger();
    }

    @Override
    public ReportingTag getAnalytics() {
        return dependencies.getAnalytics();
    }

    public String getInstallerPackageName2() {
        // API level 30 added getInstallSourceInfo, which can throw for a package it cannot find.
        // Older levels fall back to getInstallerPackageName.
        if (Build.VERSION.SDK_INT >= 30) {
            PackageManager packageManager = dependencies.getContext().getPackageManager();
            String packageName = dependencies.getContext().getPackageName();
            InstallSourceInfo installSourceInfo = null;
            // Any throwable is caught and reported three ways, and installSourceInfo stays null,
            // so the method returns null instead of failing.
            try {
                installSourceInfo = packageManager.getInstallSourceInfo(packageName);
            } catch (Throwable throwable) {
                DebugLogger logger = (DebugLogger) dependencies.getLogger();
                logger.log("[InstallerInfo][getInstallSourceInfoSafety]", throwable);
                Analytics.logEvent(dependencies.getAnalytics(), "sk_exception", false, false, null, null,
                        null, 0, 0, 0, 0, "[InstallerInfo][getInstallSourceInfoSafety]",
                        throwable.getMessage(), null, 5118);
                CrashReporter2 crashReporter = (CrashReporter2) dependencies.getCrashlytics();
                crashReporter.crashlytics.recordException(throwable);
            }
            if (installSourceInfo == null) {
                return null;
            }
            // getInstallingPackageName may return null, and the helper receives that null
            // unchanged.
            return StringKt.trimOrNullIfBlank(installSourceInfo.getInstallingPackageName());
        }
        return StringKt.trimOrNullIfBlank(dependencies.getContext().getPackageManager().getInstallerPackageName(dependencies.getContext().getPackageName()));
    }

    @Override
    public ErrorReporter getCrashlytics() {
        return dependencies.getCrashlytics();
    }

    @Override
    public Context getContext() {
        return dependencies.getContext();
    }

    /**
     * The constructor accepts AdDependencies and stores it as InstallerContext, so that type must
     * also provide the context, logger, analytics and crash reporting.
     */
    public InstallerInfo(AdDependencies dependencies) {
        this.dependencies = dependencies;
    }
}
