/*
 * Implements SessionDependencies by forwarding every getter to a delegate, with no caching or
 * added behavior. Each call therefore returns whatever the delegate returns at that moment. The
 * constructor takes an AppComponent and stores it as SessionDependencies, so AppComponent must
 * implement that interface for this to compile. AppInfoProvider adds no methods.
 */
package pellevan.saykit.ads;

import pellevan.shared.common.AppInfo;
import pellevan.shared.common.CurrentDateTime;

public final class ForwardingAppComponents implements SessionDependencies, AppInfoProvider {
    /**
     * Fixed at construction; every getter reads through it on each call.
     */
    public final SessionDependencies delegate;

    @Override
    public final StorageInfo getStorageInfo() {
        return this.delegate.getStorageInfo();
    }

    @Override
    public final ConfigHolder2 getHttpClient() {
        return this.delegate.getHttpClient();
    }

    @Override
    public final ContextSource getAnalyticsStorage() {
        return this.delegate.getAnalyticsStorage();
    }

    @Override
    public final AppInfo getAppInfo() {
        return this.delegate.getAppInfo();
    }

    @Override
    public final CurrentDateTime getCurrentDateTime() {
        return this.delegate.getCurrentDateTime();
    }

    @Override
    public final SessionStore getSessionInfo() {
        return this.delegate.getSessionInfo();
    }

    @Override
    public final NetworkState getNetworkState() {
        return this.delegate.getNetworkState();
    }

    @Override
    public final DeviceState getDeviceState() {
        return this.delegate.getDeviceState();
    }

    @Override
    public final AdsState getAdsState() {
        return this.delegate.getAdsState();
    }

    @Override
    public final LifecycleState getLifecycle() {
        return this.delegate.getLifecycle();
    }

    @Override
    public final PurchaseState getPurchaseState() {
        return this.delegate.getPurchaseState();
    }

    @Override
    public final AppSettings getSettings() {
        return this.delegate.getSettings();
    }

    @Override
    public final EventTracker getEventTracker() {
        return this.delegate.getEventTracker();
    }

    @Override
    public final LevelProgress getLevelProgress() {
        return this.delegate.getLevelProgress();
    }

    /**
     * There is no null check here, so a null component fails with NullPointerException on the
     * first getter call rather than at construction.
     */
    public ForwardingAppComponents(AppComponent appComponent) {
        this.delegate = appComponent;
    }
}
