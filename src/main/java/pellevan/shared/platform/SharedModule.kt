package pellevan.shared.platform

import android.content.Context

/** The application context of the shared module, set by Activity.initSharedModule(). */
object SharedModule {
    @Volatile
    lateinit var context: Context
}
