package pellevan.saykit.ads;

/**
 * The Facebook event logger that ServiceLocator2.facebookLazy holds; FacebookEvents implements it.
 */
public interface FacebookLogger {
}
