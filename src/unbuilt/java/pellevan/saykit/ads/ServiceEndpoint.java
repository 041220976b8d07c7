package pellevan.saykit.ads;

/**
 * Extends ServiceBase without declaring any members of its own.
 */
public interface ServiceEndpoint extends ServiceBase {
}
