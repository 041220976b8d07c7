package pellevan.saykit.ads

import com.google.firebase.messaging.FirebaseMessaging
import pellevan.saykit.SayKitNotificationTokenReceivedCallback

/** The app's push notification token from Firebase Messaging, kept and handed to the game's callback. */
object NotificationBridge {
    @Volatile
    var token: String? = null
        private set

    @Volatile
    var receivedCallback: SayKitNotificationTokenReceivedCallback? = null

    /** The game's request: NotificationRequestJob decides whether it is made. */
    suspend fun requestToken() = NotificationRequestJob.run()

    /** Gets the token, keeps it and hands it to the callback. */
    fun request() {
        val newToken = FirebaseMessaging.getInstance().token
        token = newToken
        ServiceLocator2.logger.value.log("[NotificationBridge][request] token=$newToken")
        receivedCallback?.invoke(newToken)
    }
}
