/*
 * A named, typed tag that reports the name given at construction and always type 1.
 */
package pellevan.saykit.ads;

public final class NamedGameTag implements NamedTyped {
    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final int getType() {
        return 1;
    }

    public final String name;

    public NamedGameTag(String name) {
        this.name = name;
    }
}
