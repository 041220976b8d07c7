/*
 * Starts an ANRWatchDog thread with the given timeout in milliseconds. It ignores pauses caused by
 * an attached debugger, reports only the main thread, and passes each ANRError to the callback.
 */
package pellevan.saykit.ads;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import kotlin.jvm.functions.Function1;
import kotlin.time.Duration;

public final class AnrWatchdog implements AnrMonitor {

    public final void start(long timeoutDuration, Function1 onAnr) {
        // The timeout is a raw Duration long, narrowed to int milliseconds.
        ANRWatchDog watchdog = new ANRWatchDog((int) Duration.getInWholeMilliseconds_impl(timeoutDuration));
        watchdog.setANRListener((error) -> {
            invokeListener(onAnr, error);
        });
        watchdog.setIgnoreDebugger(true);
        watchdog.setReportMainThreadOnly();
        watchdog.start();
    }

    public static final void invokeListener(Function1 onAnr, ANRError error) {
        onAnr.invoke(error);
    }
}
