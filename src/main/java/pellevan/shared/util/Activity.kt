package pellevan.shared.util

import android.app.Activity
import pellevan.shared.platform.SharedModule

/** Hands the shared module the application context that its platform services read. */
fun Activity.initSharedModule() {
    SharedModule.context = applicationContext
}
