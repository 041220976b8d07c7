/*
 * Wraps the Facebook AppEventsLogger. Construction first initializes the Facebook SDK under a lock
 * on the shared state holder and marks that holder ready, then creates the logger. Both logging
 * methods add a version parameter to the bundle before sending. getContext and getFacebookState
 * forward to the injected dependencies.
 */
package pellevan.saykit.ads;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

public final class FacebookEvents implements FacebookLogger, FacebookDependencies {
    public final FacebookDependencies deps;
    public final AppEventsLogger logger;

    @Override
    public FacebookState getFacebookState() {
        return deps.getFacebookState();
    }

    public void flushEvents() {
        logger.flush();
    }

    @Override
    public Context getContext() {
        return deps.getContext();
    }

    public FacebookEvents(FacebookDependencies dependencies) {
        this.deps = dependencies;
        this.logger = createLogger();
    }

    public final AppEventsLogger createLogger() {
        ContextHolder2 holder = (ContextHolder2) deps.getFacebookState();
        // The SDK call and the ready flag change together under the holder's lock, so another
        // thread locking the same holder sees the flag set only after initialization.
        synchronized (holder) {
            ContextProvider3 provider = holder.delegate;
            FacebookSdk.sdkInitialize(provider.getContext());
            holder.readyState.setValue(Boolean.TRUE);
        }
        return AppEventsLogger.Companion.newLogger(deps.getContext());
    }

    public void logEvent(Bundle bundle, String eventName) {
        Bundle params;
        // A null bundle is replaced by a fresh one. A bundle that is passed in is changed in place
        // by the version stamp, and the caller sees that change.
        if (bundle == null) {
            params = new Bundle();
        } else {
            params = bundle;
        }
        params.putString("version", "a2");
        logger.logEvent(eventName, params);
    }

    public void logValueEvent(String event, double amount, Bundle bundle) {
        Bundle params;
        if (bundle == null) {
            params = new Bundle();
        } else {
            params = bundle;
        }
        params.putString("version", "a2");
        logger.logEvent(event, amount, params);
    }
}
