/*
 * Something that yields text; TextValue and FailedValue both implement it.
 */
package pellevan.saykit.ads;

public interface TextSource {
    String getText();
}
