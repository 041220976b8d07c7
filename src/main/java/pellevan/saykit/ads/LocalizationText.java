/*
 * Turns a localization key into display text, falling back to the key itself when no entry is
 * found.
 */
package pellevan.saykit.ads;

import kotlin.NoWhenBranchMatchedException;

import pellevan.saykit.SayKitLocalization;

public abstract class LocalizationText {
    public static String resolve(LocalizationSource localizationSource, String key) {
        // Only the key is supplied; the other five arguments are null. The source must be a
        // LocalizationImpl or this cast throws.
        SayKitLocalization localization = ((LocalizationImpl) localizationSource).get(key, null, null, null, null, null);
        if (localization instanceof SayKitLocalization.Default) {
            return ((SayKitLocalization.Default) localization).getText();
        } else if (localization instanceof SayKitLocalization.Translated) {
            return ((SayKitLocalization.Translated) localization).getText();
        } else if (localization instanceof SayKitLocalization.NotFound) {
            return ((SayKitLocalization.NotFound) localization).getKey();
        } else {
            // A null result or any other subtype fails every instanceof check and ends here.
            throw new NoWhenBranchMatchedException();
        }
    }
}
