/*
 * Supplies the logger, duration clock and context source that consent code reads.
 */
package pellevan.saykit.ads;

import pellevan.shared.platform.CurrentDuration;

public interface ConsentEnvironment {
    Logger getLogger();

    CurrentDuration getCurrentDuration();

    ContextSource getContextSource();
}
