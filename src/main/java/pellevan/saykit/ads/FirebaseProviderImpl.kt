package pellevan.saykit.ads

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

/** Firebase Analytics: FacebookTracker logs the game's Firebase events and SayKit sets user properties through it. */
class FirebaseProviderImpl(context: Context) {
    @JvmField
    val analytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
}
