/*
 * Pairs text with its NetworkError. Because it implements TextSource, it can be used anywhere a
 * TextValue is accepted.
 */
package pellevan.saykit.ads;

import pellevan.saykit.util.NetworkError;

public final class FailedValue implements TextSource {
    public final String text;
    public final NetworkError error;

    public FailedValue(String text, NetworkError error) {
        this.text = text;
        this.error = error;
    }

    @Override
    public String getText() {
        return text;
    }

    public final NetworkError getError() {
        return error;
    }
}
