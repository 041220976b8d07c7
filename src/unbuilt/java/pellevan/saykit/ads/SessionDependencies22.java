/*
 * Supplies a crash reporter, the current-duration clock, an id generator and a session store host.
 */
package pellevan.saykit.ads;

import pellevan.shared.common.IdGenerator;
import pellevan.shared.platform.CurrentDuration;

public interface SessionDependencies22 {
    ErrorReporter getCrashlytics();

    CurrentDuration getCurrentDuration();

    IdGenerator getIdGenerator();

    SessionStoreHost getSessionStore();
}
