/*
 * A named, typed tag that reports the name given at construction and always type 2.
 */
package pellevan.saykit.ads;

public final class NamedGameTag2 implements NamedTyped {
    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final int getType() {
        return 2;
    }

    public final String name;

    public NamedGameTag2(String name) {
        this.name = name;
    }
}
