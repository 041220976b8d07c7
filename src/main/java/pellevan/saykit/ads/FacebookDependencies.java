package pellevan.saykit.ads;

import android.content.Context;

/**
 * What FacebookEvents needs: the holder of the Facebook SDK's state (a ContextHolder2) and the Context.
 */
public interface FacebookDependencies {
    FacebookState getFacebookState();

    Context getContext();
}
