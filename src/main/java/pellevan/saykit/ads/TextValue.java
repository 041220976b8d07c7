/*
 * A plain TextSource that returns the text given at construction, with no error attached.
 */
package pellevan.saykit.ads;

public final class TextValue implements TextSource {
    public final String text;

    public TextValue(String text) {
        this.text = text;
    }

    @Override
    public String getText() {
        return text;
    }
}
