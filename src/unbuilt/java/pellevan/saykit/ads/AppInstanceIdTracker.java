/*
 * Requests the Firebase app instance id on each track call and reports it as a
 * "firebase_client_id" analytics event. All dependencies come from the wrapped app component. On
 * success the id is logged and reported. On failure the error is logged, sent as "sk_exception",
 * recorded to Crashlytics, and "firebase_client_id" is still sent, with a null id.
 */
package pellevan.saykit.ads;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class AppInstanceIdTracker implements EventAware, SessionDependencies2 {

    public final SessionDependencies2 delegate;

    public AppInstanceIdTracker(AppComponent appComponent) {
        
        this.delegate = appComponent;
    }

    @Override
    public Logger getLogger() {
        return this.delegate.getLogger();
    }

    @Override
    public ReportingTag getAnalytics() {
        return this.delegate.getAnalytics();
    }

    @Override
    public ErrorReporter getCrashlytics() {
        return this.delegate.getCrashlytics();
    }

    @Override
    public FirebaseProvider getFirebase() {
        return this.delegate.getFirebase();
    }

    public final void track() {
        // The provider must be a FirebaseProviderImpl, or the cast below throws.
        FirebaseProvider firebase = delegate.getFirebase();
        // Both callbacks hand this tracker to static helpers, so each works through the same
        // delegate.
        Function1 onSuccess = (Function1<String, Unit>) appInstanceId -> onAppInstanceId(this, appInstanceId);
        Function1 onFailure = (Function1<Throwable, Unit>) error -> onAppInstanceIdFailed(this, error);
        ((FirebaseProviderImpl) firebase).requestAppInstanceId(onSuccess, onFailure);
    }

    public static final Unit onAppInstanceId(AppInstanceIdTracker tracker, String appInstanceId) {
        String msg = "[AppInstanceIdTracker] appInstanceId=" + appInstanceId;
        // A null id is still reported; it is only logged as a warning instead of a normal line.
        if (appInstanceId == null) {
            ((DebugLogger) tracker.delegate.getLogger()).warn(msg);
        } else {
            ((DebugLogger) tracker.delegate.getLogger()).log(msg);
        }
        Analytics.trackEvent(tracker.delegate.getAnalytics(), "firebase_client_id", false, false, null, null, null, 0, 0, 0, 0,
                appInstanceId, null, null, 7166);
        return Unit.INSTANCE;
    }

    public static final Unit onAppInstanceIdFailed(AppInstanceIdTracker tracker, Throwable error) {
        ((DebugLogger) tracker.delegate.getLogger()).log("[AppInstanceIdTracker]", error);
        // The exception event carries the tag and the error's message, which may itself be null.
        Analytics.trackEvent(tracker.delegate.getAnalytics(), "sk_exception", false, false, null, null, null, 0, 0, 0, 0,
                "[AppInstanceIdTracker]", error.getMessage(), null, 5118);
        ((CrashReporter2) tracker.delegate.getCrashlytics()).crashlytics.recordException(error);
        // Sending the event on failure too means one "firebase_client_id" event follows each
        // answered request.
        Analytics.trackEvent(tracker.delegate.getAnalytics(), "firebase_client_id", false, false, null, null, null, 0, 0, 0, 0,
                null, null, null, 7166);
        return Unit.INSTANCE;
    }
}
