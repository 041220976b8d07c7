package pellevan.saykit.ads;

/**
 * Empty marker interface: implementing it requires no methods of a type.
 */
public interface EventSink {
}
