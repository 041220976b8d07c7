/*
 * A named, typed tag whose name is always "Game" and whose type is set at construction.
 */
package pellevan.saykit.ads;

public final class GameTag implements NamedTyped {
    @Override
    public final String getName() {
        return "Game";
    }

    @Override
    public final int getType() {
        return type;
    }

    public final int type;

    public GameTag(int type) {
        this.type = type;
    }
}
