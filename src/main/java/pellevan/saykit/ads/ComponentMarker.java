/*
 * Empty interface that declares no methods or constants.
 */
package pellevan.saykit.ads;

public interface ComponentMarker {
}
