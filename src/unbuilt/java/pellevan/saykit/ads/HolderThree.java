/*
 * An empty final class implementing HolderContract, with no members.
 */
package pellevan.saykit.ads;

public final class HolderThree implements HolderContract {}
