/*
 * Value holder for a Duration stored in raw long form. Equality, hash code and text use Duration's
 * own functions, so two Timers with equal durations are equal, and 1500 milliseconds prints as
 * Timer(time=1.5s).
 */
package pellevan.saykit.ads;

import kotlin.time.Duration;

public final class Timer implements TimerState {
    public final long time;

    public Timer(long time) {
        this.time = time;
    }

    public final long getTime() {
        return time;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Timer)) {
            return false;
        }
        Timer otherTimer = (Timer) other;
        return Duration.equals_impl0(time, otherTimer.time);
    }

    @Override
    public int hashCode() {
        return Duration.hashCode_impl(time);
    }

    @Override
    public String toString() {
        return "Timer(time=" + Duration.toString_impl(time) + ')';
    }
}
